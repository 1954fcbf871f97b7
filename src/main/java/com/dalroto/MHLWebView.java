/*
 * WebView for brand content. It adds an image long-press menu, sharing and lock-box saving, and it
 * scrapes card data from the loaded page. setContent stores the Content and registers a JavaScript
 * bridge named HTMLOUT. populateGroupAndCardNumbers and populateCardId then inject scripts that
 * pass the page HTML back into CardJavascriptInterface, which fills groupNumber, cardNumber,
 * savedImageUrlAppend and cardId. The context menu records the pressed image URL in savedImageUrl;
 * the share and lock-box paths download it through DownloadFilesTask before acting on the file.
 */
package com.dalroto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dalroto.activities.AddLockBoxItemActivity;
import com.dalroto.interfaces.MHLWebViewListener;
import com.dalroto.model.Content;
import com.dalroto.model.HealthImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class MHLWebView extends WebView{

	/**
	 * Set through setContent; the menu, share and lock-box paths dereference it and its brand.
	 */
	Content content;	
	/**
	 * Written when a menu item is clicked and read again when the share dialog choice starts a
	 * download, so the download uses whatever value it holds at that moment.
	 */
	String savedImageUrl;
	String savedImageUrlAppend;
	Context mContext;
	/**
	 * Only the most recent download task is kept; each share or save call replaces it.
	 */
	DownloadFilesTask downloadFilesTask;
	
	private static int SAVE_IMAGE = 1;
	private static int SHARE_IMAGE = 2;
	private static int SAVE_TO_LOCK_BOX = 3;	
	private static int SHARE = 4;	
	
	// Kerydin ID num retrieved variable
	String cardId;
	public void setCardIdListener(CardIdListener cardIdListener) {this.cardIdListener = cardIdListener;}
	public String getCardId() {return cardId;}

	// Copay variables
	String groupNumber;
	public String getGroupNumber(){
		return groupNumber;
	}	
	String cardNumber;
	public String getCardNumber(){
		return cardNumber;
	}
	
	// Content
	public void setContent(Content content) {
		this.content = content;
		setupJavascriptInterface();
	}	
	
	// Listener
	MHLWebViewListener listener;
	public void setListener(MHLWebViewListener listener) {
		this.listener = listener;
	}	
	
	/**
	 * Constructors
	 */
	public MHLWebView(Context context) {
		super(context);
		mContext = context;
		// The drawing cache is turned on in each constructor so that getBitmap can return a
		// snapshot of the view.
		setDrawingCacheEnabled(true);
	}
	
	public MHLWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setDrawingCacheEnabled(true);
	}
	
	public MHLWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setDrawingCacheEnabled(true);
	}	

	public Bitmap getBitmap(){
		return getDrawingCache();
	}
	
	public String getSavedImageUrlAppend() {
		return savedImageUrlAppend;
	}
		
	/**
	 * Context Menus
	 */
	@Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        
        // Attach the context for click
        final HitTestResult result = getHitTestResult();

        // The handler reads the hit-test result captured for the press that opened this menu, and
        // it tells options apart by the item IDs defined above.
        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	Context c = getContext();
            	savedImageUrl = result.getExtra();

            	if(item.getItemId() == SAVE_IMAGE){ // Save sub-picture

            		// The file name is the last path segment, so "a/b/card.png" gives "card.png";
            		// any query string stays attached.
            		String[] split = savedImageUrl.split("/");
            		String fileName = split[split.length - 1];
            		new ImageGalleryDownloaderModern(c).download(savedImageUrl, fileName);

            	} else if (item.getItemId() == SHARE_IMAGE){ // Share sub-picture
            		share();
            		
            	} else if (item.getItemId() == SAVE_TO_LOCK_BOX){ // Save sub-picture to lock box
            		saveToLockBox(savedImageUrl, savedImageUrl);
            		
            	} else if (item.getItemId() == SHARE){ // Share card
            		// Shares the URL as text, not the image file.
            		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            		sendIntent.setType("image/*");
            		sendIntent.putExtra(Intent.EXTRA_TEXT, savedImageUrl);

            		// Display the dialog
            		Resources res = getResources();
            		c.startActivity(Intent.createChooser(sendIntent, res.getText(R.string.share)));
            	}

                return true;
            }
        };
        
		// Do nothing without content or for kerydin cards
		if(content == null || (content.content != null && content.content.contains("pskw.com")))
			return;        
        
		// Display context menu only for images
        if(content != null && content.isCopay && (result.getType() == HitTestResult.IMAGE_TYPE || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)){
        	
        	// Reached only for copay content when the press hit an image or an image inside a
        	// link; content with no Content object, or whose text contains the host string checked
        	// above, returns before this point.
        	menu.setHeaderTitle(R.string.image_options);
        	
            // Each option is further gated by a content flag or a brand sharing flag.
            if(content.canSaveToImages)
            	menu.add(0, SAVE_IMAGE, 0, R.string.save_image).setOnMenuItemClickListener(handler);
            
            if(content.brand.canShareEmail || content.brand.canShareText || content.brand.canShareTwitter)
            	menu.add(0, SHARE_IMAGE, 0, R.string.share_image).setOnMenuItemClickListener(handler);       	

            if(content.isLockBoxEnabled)
            	menu.add(0, SAVE_TO_LOCK_BOX, 0, R.string.save_to_lock_box).setOnMenuItemClickListener(handler);
            
        } else if(content == null){ // Card menu options
        	menu.add(0, SHARE, 0, R.string.share).setOnMenuItemClickListener(handler);
        }      
    }
	
	/**
	 * Share Image
	 */
	protected void share(){
		Resources res = getResources();
		final List<String> itemsFinal = new ArrayList<String>();
		
		if(content.brand.canShareEmail)
			itemsFinal.add(res.getString(R.string.share_email));
		
		if(content.brand.canShareText)
			itemsFinal.add(res.getString(R.string.share_text));
		
		if(content.brand.canShareTwitter)
			itemsFinal.add(res.getString(R.string.share_twitter));
		
        final CharSequence[] items = itemsFinal.toArray(new CharSequence[0]);
        
        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle(R.string.share_via);
        b.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The list holds only the enabled options, so positions shift: with email and
				// Twitter on, which == 1 means Twitter. Clicks are therefore matched by label
				// text, not by index.
				if(itemsFinal.get(which).equals(res.getString(R.string.share_email))){
					shareViaEmail();					
				} else if(itemsFinal.get(which).equals(res.getString(R.string.share_text))){
					shareViaText();
				} else if(itemsFinal.get(which).equals(res.getString(R.string.share_twitter))){
					shareViaTwitter();
				}
				
			}
		});
		
        AlertDialog alert = b.create();
        alert.show();	
	}
	
	protected void shareViaText(){
		Resources res = getResources();
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("sms:"));
		// The SMS body is a fixed text followed by the brand link; no image is attached on this
		// path.
		sendIntent.putExtra("sms_body", String.format("%s\n\n%s", res.getString(R.string.sms_image_body), content.brand.getMHLLink()));
		getContext().startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
	}
	
	/**
	 * Downloads savedImageUrl, re-encodes the first file as a PNG in the cache directory and
	 * deletes the raw download. It then offers the PNG through ACTION_SEND using the FileProvider
	 * authority named by file_provider. The raw file is deleted even when it fails to decode, but
	 * in that case no intent is started.
	 */
	protected void shareViaEmail(){
		// Load a saved image
		downloadFilesTask = new DownloadFilesTask(new WeakReference<Context>(getContext()), new DownloadFilesTask.DownloadFilesCallback() {
			
			@Override
			public void onDownloaded(List<File> files) {
				if(files.size() > 0){
					try {
						// Fixed cache file name, so each share overwrites the previous attachment.
						File file = new File(getContext().getCacheDir(), "image_attachment.png");
						
						OutputStream fOut = new FileOutputStream(file);
						// Decoded under the default size cap; the quality value 90 has no effect
						// on PNG, which is lossless.
						Bitmap image = BSBitmapFactory.decodeFile(getContext(), files.get(0).getPath(), BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);	
						if(image != null)
							image.compress(Bitmap.CompressFormat.PNG, 90, fOut);
						fOut.flush();
						fOut.close();
						
						// Delete raw file
						files.get(0).delete();

						if(image != null){
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("image/png");
							emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getString(R.string.file_provider), file));
							getContext().startActivity(emailIntent);
						}
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}													
				}				
			}
		});
		downloadFilesTask.execute(savedImageUrl);
	}
	
	protected void shareViaTwitter(){
		// Load a saved image
		downloadFilesTask = new DownloadFilesTask(new WeakReference<Context>(getContext()), new DownloadFilesTask.DownloadFilesCallback() {
			
			@Override
			public void onDownloaded(List<File> files) {
				if(files.size() > 0){
					try {
						File file = new File(getContext().getCacheDir(), "image_attachment.png");
						
						OutputStream fOut = new FileOutputStream(file);
						Bitmap image = BSBitmapFactory.decodeFile(getContext(), files.get(0).getPath(), BSBitmapFactory.DEFAULT_MAX_IMAGE_SIZE);	
						if(image != null)
							image.compress(Bitmap.CompressFormat.PNG, 90, fOut);
						fOut.flush();
						fOut.close();

						// Unlike the email path, the raw download is deleted only after a
						// successful decode, and the intent goes through a chooser titled
						// share_on_twitter.
						if(image != null){
							// Delete raw file
							files.get(0).delete();

							Context c = getContext();
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/png");
							shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getString(R.string.file_provider), file));
							c.startActivity(Intent.createChooser(shareIntent, c.getString(R.string.share_on_twitter)));
						}
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}													
				}				
			}
		});
		downloadFilesTask.execute(savedImageUrl);		
	}	
	
	@Override
	public void postUrl(String url, byte[] postData) {
		super.postUrl(url, postData);
	} 
	
	/**
	 * Lock Box
	 */
	public void saveToLockBox(String url, final String label){
		// Downloads url and hands the first file's path, with label, to _addLockBoxItem; nothing
		// happens when the download yields no files.
		downloadFilesTask = new DownloadFilesTask(new WeakReference<Context>(getContext()), new DownloadFilesTask.DownloadFilesCallback() {
			
			@Override
			public void onDownloaded(List<File> files) {
				if(files.size() > 0){
					_addLockBoxItem(label, files.get(0).getPath());
				}				
			}
		});
		downloadFilesTask.execute(url);
	}
	
	protected void _addLockBoxItem(String label, String filePath) {
		populateGroupAndCardNumbers();
		
		// Build out the healthImage to store to db
		String groupNumber = null;
		String cardNumber = null;

		// Discount content uses the fixed numbers here, copay content uses the scraped fields, and
		// any other content stores nulls.
		if(content.isDiscount){
			groupNumber = "OH5701011";
			cardNumber = "70613510083";
		} else if(content.isCopay){
			groupNumber = this.groupNumber;
			cardNumber = this.cardNumber;
		}
		
		// The description reads "<brand name> > <content label>".
		HealthImage healthImage = new HealthImage(label, filePath, String.format("%s > %s", content.brand.name, content.label), content, content.isCopay, content.isDiscount, groupNumber, cardNumber);
		Intent intent = new Intent(getContext(), AddLockBoxItemActivity.class);
		intent.putExtra(AddLockBoxItemActivity.EXTRA_MODEL, healthImage);
		intent.putExtra(AddLockBoxItemActivity.EXTRA_CONTENT_ID, content.id);
		getContext().startActivity(intent);
		
		// Notified right after the add screen is started, not after the item is saved.
		if(listener != null)
			listener.onDidAddItemToLockBox();
	}
	
	@Override
	public int getContentWidth(){
		// Returns the full horizontal scroll range rather than the visible width.
		return computeHorizontalScrollRange();
	}
	
	/**
	 * Copay Group Number
	 */
	
	public void populateGroupAndCardNumbers(){
		// Runs in the page and calls the HTMLOUT bridge registered by setupJavascriptInterface;
		// the page markup is wrapped in head tags before it is passed.
		String text = "javascript:window.HTMLOUT.grabGroupAndCardNumbers('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
		this.loadUrl(text);
	}
	
	public class CardJavascriptInterface{

		/**
		 * Called from page JavaScript on a WebView-owned thread, not the UI thread. It only writes
		 * fields, and a pattern that finds nothing leaves the old value in place.
		 */
		@JavascriptInterface
		public void grabGroupAndCardNumbers(String html){
			
			Pattern pattern;
			Matcher matcher;
			
			// Takes the first img src in the page; "amp;" is stripped to undo HTML escaping, so
			// "x.aspx?a=1&amp;b=2" becomes "x.aspx?a=1&b=2".
			pattern = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
			matcher = pattern.matcher(html);
			if(matcher.find()){
				savedImageUrlAppend = matcher.group(1).replace("amp;", "");
			}

			// Prefers the grpnum value of a CardImage.aspx link, stopping at & or a quote:
			// "CardImage.aspx?mbrnum=77&grpnum=AB12'" gives the group "AB12".
			pattern = Pattern.compile("CardImage.aspx\\?[^'\"]*grpnum=([^&'\"]+)");
			matcher = pattern.matcher(html);

			if(matcher.find()){
				groupNumber = matcher.group(1);
			} else {
				// Fallback reads the text after the element with id grpNo, skipping newlines and
				// symbols: ">\n  AB 12<" gives "AB 12".
				pattern = Pattern.compile("id=\"grpNo\">[\\n\\r\\W]*([ \\w]+)");
				matcher = pattern.matcher(html);
				
				if(matcher.find())
					groupNumber = matcher.group(1);
			}

			// The card number follows the same scheme, using mbrnum first and then the element
			// with id idNo.
			pattern = Pattern.compile("CardImage.aspx\\?[^'\"]*mbrnum=([^&'\"]+)");
			matcher = pattern.matcher(html);
			
			if(matcher.find()){
				cardNumber = matcher.group(1);
			} else {
				pattern = Pattern.compile("id=\"idNo\">[\\n\\r\\W]*([ \\w]+)");
				matcher = pattern.matcher(html);
				
				if(matcher.find())
					cardNumber = matcher.group(1);
			}
		}
		
		@JavascriptInterface
		public void grabKerydinIDNum(String html){
			Document doc = Jsoup.parse(html);
			// Matches elements inside a div whose class attribute is exactly cardId; a class list
			// such as "cardId big" does not match.
			Elements elements = doc.select("div [class=cardId]");
			
			try {
				// With no match, get(0) throws and the catch sets cardId to the empty string; in
				// both cases the listener is called.
				cardId = elements.get(0).text();

				if(cardIdListener != null)
					cardIdListener.onGet(cardId);
			} catch (Exception e){
				e.printStackTrace();
				cardId = "";
				
				if(cardIdListener != null)
					cardIdListener.onGet(cardId);
			}
		}		
	}	
	
	CardJavascriptInterface cardJavascriptInterface;
	CardIdListener cardIdListener;

	public interface CardIdListener {
		public void onGet(String cardId);
	}	
	
	public void populateCardId(){
		// Unlike populateGroupAndCardNumbers, this passes the raw innerHTML without wrapping it.
		String text = "javascript:window.HTMLOUT.grabKerydinIDNum(document.getElementsByTagName('html')[0].innerHTML);";
		this.loadUrl(text);		
	}
	
	protected void setupJavascriptInterface(){
		// Registers the bridge once per view. The name HTMLOUT must match the injected scripts,
		// and an interface added this way is visible to JavaScript only after the next page load.
		if(cardJavascriptInterface == null){
			cardJavascriptInterface = new CardJavascriptInterface();
			addJavascriptInterface(cardJavascriptInterface, "HTMLOUT");
		}
	}

}
