/*
 * Sends a base64 PDF and CC addresses to the email endpoint for one content id through the
 * MHLHTTPRequestTask parent, then reports either the server's reply or the internet error string
 * to the listener.
 */
package com.dalroto;

import android.content.Context;

import java.lang.ref.WeakReference;

public class EmailPDFTask extends MHLHTTPRequestTask {
	
	private static final String EMAIL_PATH = "c/email_pdf/";
	private OnEmailSendListener listener;
	private static final String WS_PDF_KEY = "pdf";
	private static final String WS_CC_EMAIL_ADDRESSES = "cc_email_addresses";
	
	public EmailPDFTask(WeakReference<Context> aContext, OnEmailSendListener aListener) {
		super(aContext);
		listener = aListener;
	}
	
	/**
	 * The path becomes "c/email_pdf/" plus the id, e.g. "c/email_pdf/42"; credentials and both
	 * post fields go in one MHLURLRequest.
	 */
	public void sendPDFEmail(long contentID, BrandCredentials aBrandCredentials, String base64PDFData, String ccEmailAddresses) {
		MHLURLRequest request = new MHLURLRequest(this._context.get());
		request.setPath(EMAIL_PATH + contentID);
		request.setBrandCredentials(aBrandCredentials);
		request.addPostData(WS_PDF_KEY, base64PDFData);
		request.addPostData(WS_CC_EMAIL_ADDRESSES, ccEmailAddresses);
		this.execute(request);
	}

	@Override
	protected void onPostExecute(String result) {
		// Skipped if the context has been collected. The request answers nothing when it failed.
		if ((listener != null) && (_context.get() != null)) {
			// An empty reply counts as a failure as well, reported with the internet_error string.
			if (result == null || result.isEmpty()) listener.onEmailFailure(_context.get().getString(R.string.internet_error));
			else listener.onEmailSent(result);
		}
	}
	

	public interface OnEmailSendListener {

		public void onEmailSent(String messageSentToUser);
		public void onEmailFailure(String errorMessage);
	}
}
