/*
 * JavaScript bridge that turns a filled form into a PDF file on the device. submitForm tells the
 * observer on the UI thread that network work began and stores the brand and content ids in
 * fields. A background task then POSTs the form JSON to a URL built from those ids and the
 * language, saves the response body to a private file, and reports that file's path to the
 * observer. buildURL reads the fields, so they must be set before the task runs.
 */
package com.dalroto.pdf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dalroto.MHLURLRequest;
import com.dalroto.interfaces.PDFFormSubmitterObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class PDFFormSubmitterJavaScriptInterface {
	private Activity context;
	private final String PDF_FILL_FORM_PATH = "i/fillForm";
	private PDFFormSubmitterObserver observer;
	private long contentID;
	private long brandID;
	private String language;

	public PDFFormSubmitterJavaScriptInterface(Activity context, PDFFormSubmitterObserver observer, String language){
		this.context=context;
		this.observer=observer;
		this.language = language;
	}

	@JavascriptInterface
	public void submitForm(String formJSON, String brand, String content) {

		// Methods exposed to JavaScript are not called on the main thread, so the observer call is
		// posted there.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				observer.networkIOStarted();
			}

		});

		// Long.decode also accepts 0x and # hex prefixes. A value it cannot parse throws here,
		// after the start notice was posted, and no request is sent.
		brandID = Long.decode(brand);
		contentID = Long.decode(content);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String fName = null;
				InputStream in = null;
				BufferedOutputStream out = null;
				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) buildURL().openConnection();

					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));

					// The body is a single urlencoded field, formJSON=<encoded JSON>.
					writer.write(URLEncoder.encode("formJSON", "UTF-8"));
					writer.write("=");
					writer.write(URLEncoder.encode(formJSON, "UTF-8"));
					writer.flush();

					in = new BufferedInputStream(urlConnection.getInputStream());

					// A fixed name with MODE_PRIVATE means each submission replaces the previous
					// file.
					fName = "pdf_form.pdf";

					FileOutputStream fW = context.openFileOutput(fName, Context.MODE_PRIVATE);
					out = new BufferedOutputStream(fW);

					copyTo(in, out);
				}catch (MalformedURLException e) {
					Log.e("Error: ", e.getMessage() + "");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("Error: ", e.getMessage() + "");
					e.printStackTrace();
				}finally{
					if (out != null){
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(urlConnection != null) urlConnection.disconnect();
				}

				// The path is returned whatever the outcome. If the connection failed before the
				// name was set, the path ends in null.
				return context.getFilesDir() + "/" + fName;
			}

			/**
			 * Copies the input stream into the output stream.
			 *
			 * @param in : The input stream to be copied.
			 * @param out : The outputstream to copy the input stream into
			 * @throws IOException: Any IO exception that might be thrown.
			 */
			private void copyTo(InputStream in, OutputStream out) throws IOException {
				byte[] buffer = new byte[1024*64];
				int read = 0;

				do{
					// read returns -1 at end of stream, which ends the loop, and each chunk's size
					// is logged.
					read = in.read(buffer);
					if(read > 0) out.write(buffer, 0, read);
					Log.e("PDFFormSubmit:", "Writing: " + read);
				}while(read > 0);
			}

			@Override
			protected void onPostExecute(final String pdfFilePath) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						observer.formSaved(pdfFilePath);
					}
				});
			}

		}.execute();
	}

	protected URL buildURL() throws MalformedURLException {
		// Plain concatenation: brandID 12, language en and contentID 345 give the site URL
		// followed by i/fillForm/12/en/345.
		return new URL(MHLURLRequest.getSiteURL(context) + PDF_FILL_FORM_PATH + "/" + brandID + "/" + language + "/" + contentID);
	}

}
