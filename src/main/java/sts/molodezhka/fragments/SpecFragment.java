/*
 * Shows a special page either as a WebView loading a remote URL or as native rows built from HTML,
 * depending on the SpecPageEntity returned by Api.specpage. onCreateView sets the action-bar
 * title, inflates the layout, creates AQuery and Api, and only then calls parse, whose success
 * callback uses the views it found. In the HTML branch the cleaned markup goes to NewThread, which
 * parses it with Jsoup off the UI thread and posts one Runnable per recognised element through the
 * fragment's handler. Those Runnables append rows to mainBody on the handler's looper in the order
 * they were posted, which is document order.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sts.molodezhka.R;
import sts.molodezhka.api.Api;
import sts.molodezhka.api.ApiUtils;
import sts.molodezhka.api.SpecPageEntity;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;

public class SpecFragment extends SmartSherlockFragment<MainActivity> {
	
	public final String TAG = "HELL";
	public Activity localActivity;

	String specPageTitle;
	public Elements titles;
	
	ScrollView scrollView;
	LinearLayout mainBody;
	
	WebView webView;
	

	AQuery aq;
	ProgressBar progressBar;
	
	Api api;
	
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs the
	 * fragment; every row Runnable from NewThread is posted here so that inflating and adding
	 * views happens on that thread rather than in doInBackground.
	 */
	Handler handler = new Handler();	
	
	public SpecFragment() {
		super(1);
				
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// With no attached activity no view is returned, so parse is never started and no callback
		// can touch null views.
		if (getActivity() == null) return null;
		final MolodezhkaApplication singleton = (MolodezhkaApplication) getActivity().getApplication();
        final ImageLoader imgLoader = MolodezhkaApplication.getImgLoader();
        imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);

        activity = (MainActivity) getSherlockActivity();

        // Title precedence is the special page name when an entity with a name is loaded, then the
        // ImageLoader string, then R.string.spec_title when both are null.
        String title = imgLoader.getStringByKey(Utils.JsonTag.SpecialLinkMenuItemName);
        if (MolodezhkaApplication.specPageEntity!=null && MolodezhkaApplication.specPageEntity.name!=null){
        	title = MolodezhkaApplication.specPageEntity.name;
        }
        activity.getSupportActionBar().setTitle(title != null ? title : getResources().getString(R.string.spec_title));
        Log.d(TAG, "НАИМЕНОВАНИЕ: "+(title != null ? title : getResources().getString(R.string.spec_title)));
        // Это нужно если фрагмент имеет собственное меню itemsMenu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.spec_fragment, container, false);
        // Built on the application context; it is used both for the tracking-pixel request and for
        // loading images in the image row.
        aq = new AQuery(MolodezhkaApplication.context);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        webView = (WebView) view.findViewById(R.id.webView);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        api = new Api(MolodezhkaApplication.context,null);
        //body текстового скролла
        mainBody = (LinearLayout)view.findViewById(R.id.mainBody);        
        // Runs last, after every view field is assigned, because the success callback reads
        // scrollView, webView, mainBody and progressBar.
        parse();
        return view;
	}
	
	private void parse(){

        
        api.specpage(MolodezhkaApplication.videomore_project_id, new ApiUtils.SuccessListener<SpecPageEntity>() {
			
			@Override
			public void onSuccess(SpecPageEntity data) {
				Log.d(TAG, "data = "+data);
				// A null entity or a false status does nothing further, so the progress bar stays
				// visible and neither content view is switched.
				if(data!=null&&data.status){
					Log.v("PROM_PIXEL", "Ссылка на промерочный пиксель: " + data.urlPromPixel);
					// The pixel request is fire-and-forget: its response is only logged, and a
					// blank URL skips it entirely.
					if(StringUtils.isNotBlank(data.urlPromPixel))
						aq.ajax(data.urlPromPixel, String.class, new AjaxCallback<String>(){
	
							@Override
							public void callback(String url, String object, AjaxStatus status) {
								Log.v("PROM_PIXEL", "loaded: " + object);
							}
						});
				
					if(data.loadfromurl){
						// When loadfromurl is set but the URL is empty, neither view is shown and
						// the progress bar is left running.
						if(!data.url.equals("")){
							Log.d(TAG+"_SPEC", "WEB VIEW");
							scrollView.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
						    webView.getSettings().setBuiltInZoomControls(true);
						    webView.getSettings().setLoadWithOverviewMode(true);
						    webView.getSettings().setUseWideViewPort(true);
						    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
						    webView.setScrollbarFadingEnabled(true);
						    webView.getSettings().setSupportMultipleWindows(true);
						    webView.getSettings().setJavaScriptEnabled(true);
						    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
						    webView.loadUrl(data.url);
						    // Together with wide-viewport and overview mode, a scale of 1 makes
						    // the page open zoomed out as far as those settings allow.
						    webView.setInitialScale(1);			 
						    webView.setWebViewClient(new WebViewClient() {

						    	@Override
						    	public void onPageFinished(WebView view, String url)  { 
					    				Log.d(TAG,"setWebViewClient:onPageFinished "+url);
						    			// After each page finishes, this script strips
						    			// target="_blank" from every such link and appends the
						    			// marker string to its href, so a later tap on that link
						    			// reaches shouldOverrideUrlLoading carrying the marker.
						    			String jsTargetBlank = "javascript:(function() { var anchors = document.getElementsByTagName('a'); for ( var i in anchors ) {if (anchors[i].getAttribute('target') == '_blank'){var link = anchors[i].getAttribute('href');anchors[i].removeAttribute('target');anchors[i].setAttribute('href',link+'external_link_Zz123456');}} })()";				            
						    			view.loadUrl(jsTargetBlank);
						    	    	super.onPageFinished(view, url);
						    	    } 
						    	
						        @Override
						        public boolean shouldOverrideUrlLoading(WebView view, String url) {						        	
						        	Log.d(TAG, "Пользователь нажал на ссылку: ["+url+"]");
						        	if(url.indexOf("external_link_Zz123456")>0){
								        	url = url.replace("external_link_Zz123456", "");						        	
						        		Log.d(TAG, "Открываем реальную ссылку снаружи: ["+url+"]");
						                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),"Выбор браузера") );
						        	}else{
						        		Log.d(TAG, "Открываем реальную ссылку локально: ["+url+"]");
						                webView.loadUrl(url);
						        	}						        	
						        return true;
						        }					        
						    });
						    // Hidden as soon as loading is started, not when the page finishes.
						    progressBar.setVisibility(View.GONE);
						}
					}else{
						Log.d(TAG+"_SPEC", "SCROLL VIEW");
						scrollView.setVisibility(View.VISIBLE);
						webView.setVisibility(View.GONE);
						// Turns the escaped brackets back into tags and flattens the markup: CR,
						// LF and tabs are removed, &quot; is dropped rather than turned into a
						// quote, and every backslash is removed. Example: &lt;p
						// class=&quot;x&quot;&gt;Hi\n&lt;/p&gt; becomes <p class=x>Hi</p>.
						String html = data.html.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("\r", "").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&quot;", "").replaceAll("\\\\", "");			
						try{
							new NewThread(html).execute();
							// Hidden right after the task starts, before any row has been posted
							// or shown.
							progressBar.setVisibility(View.GONE);
						}catch(Exception e){
							Log.d(TAG+"_SP", "new NewThread(html).execute() = "+e.getStackTrace());						
						}			
					}
				}
			}
		});			
		
	}
	
	/**
	 * AsyncTask that takes its HTML from the constructor and ignores the execute parameters. Its
	 * only output is the Runnables it posts. It returns null, and onPostExecute does nothing.
	 */
	public class NewThread extends AsyncTask<String, Void, String>{
		private LayoutInflater inflater;
		private String html;
		public NewThread(String _html){
			html = _html;
			inflater = (LayoutInflater)MolodezhkaApplication.context.getSystemService(MolodezhkaApplication.context.LAYOUT_INFLATER_SERVICE);		
		}
		
		/**
		 * Each element builder below stores the node in the anonymous Runnable through setNode and
		 * returns it. The inflate and addView happen only when the handler runs it.
		 */
		private Runnable paragraph(final Element node){
			return new Runnable(){
				Element node;
				public Runnable setNode(Element node){
					this.node = node;
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_p, null, false);
					TextView tagP = (TextView)row.findViewById(R.id.tagP);
					tagP.setText(Html.fromHtml(node.html()));
					// Only paragraph rows get LinkMovementMethod, so links are tappable in
					// paragraphs but not in headings or list items.
					tagP.setMovementMethod(LinkMovementMethod.getInstance());
					Log.d(TAG, "TAG P = "+Html.fromHtml(node.html()));
					mainBody.addView(row);											
				}
			}.setNode(node);
		}
		private Runnable heading1(final Element node){
			return new Runnable(){
				Element node;
				public Runnable setNode(Element node){
					this.node = node;
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_h1, null, false);
					TextView tagH1 = (TextView)row.findViewById(R.id.tagH1);
					tagH1.setText(Html.fromHtml(node.html()));
					mainBody.addView(row);											
				}
			}.setNode(node);
		}
		private Runnable heading2(final Element node){
			return new Runnable(){
				Element node;
				public Runnable setNode(Element node){
					this.node = node;
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_h2, null, false);
					TextView tagH2 = (TextView)row.findViewById(R.id.tagH2);
					tagH2.setText(Html.fromHtml(node.html()));
					mainBody.addView(row);											
				}
			}.setNode(node);
		}
		private Runnable heading3(final Element node){
			return new Runnable(){
				Element node;
				public Runnable setNode(Element node){
					this.node = node;
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_h3, null, false);
					TextView tagH3 = (TextView)row.findViewById(R.id.tagH3);
					tagH3.setText(Html.fromHtml(node.html()));
					mainBody.addView(row);											
				}
			}.setNode(node);
		}
		/**
		 * n is the list number. A value of 0, used for ul children, leaves the npp view untouched,
		 * while an ol child at position 3 shows "3.".
		 */
		private Runnable listItem(final int n, final Element node){
			return new Runnable(){
				Element node;
				int n;
				public Runnable setNode(int n, Element node){
					this.node = node;
					this.n = n;	
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_li, null, false);
					TextView tagLi = (TextView)row.findViewById(R.id.tagLi);
					tagLi.setText(Html.fromHtml(node.html()));
					if(n>0){
						TextView numbers = (TextView)row.findViewById(R.id.npp);
						numbers.setText(String.format("%s.", n));
					}
					mainBody.addView(row);
				}
			}.setNode(n, node);
		}
		private Runnable image(final Element node){
			return new Runnable(){
				Element node;
				public Runnable setNode(Element node){
					this.node = node;
					return this;
				}
				@Override
				public void run() {
					RelativeLayout row = (RelativeLayout)inflater.inflate(R.layout.spec_tag_img, null, false);
					ImageView tagImg = (ImageView)row.findViewById(R.id.tagImg);
					// The src URL is loaded asynchronously by AQuery with a fade-in when it comes
					// from the network, so the row is added before the image arrives.
					aq.id(tagImg).image(node.attr("src"), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK);
					
					// Only an href attribute on the img element itself makes the image clickable.
					// The URL is kept in the view's tag and opened with ACTION_VIEW on tap.
					if(!node.attr("href").equals("")){
						tagImg.setTag(node.attr("href"));
						tagImg.setClickable(true);
						tagImg.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								Log.d(TAG + "_SP", "ИМГ КЛИК: "+v.getTag());
								startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(v.getTag().toString())));
							}
						});
					}
					mainBody.addView(row);
				}
			}.setNode(node);
		}
		
		
		private Runnable lineBreak(){
			return new Runnable(){
				@Override
				public void run() {					
					View view = inflater.inflate(R.layout.spec_tag_br, null, false);
					mainBody.addView(view);											
				}
			};
		}
		private Runnable horizontalRule(){
			return new Runnable(){
				@Override
				public void run() {
					View view = inflater.inflate(R.layout.spec_tag_hr, null, false);
					mainBody.addView(view);											
				}
			};
		}
			
		/**
		 * Walks the element tree depth-first. p, h1–h3, br, hr and img each post one row. For ul
		 * and ol, only direct children become list items, each rendered from its inner HTML. Any
		 * other tag, such as html, body or div, is recursed into, and because children() returns
		 * elements only, bare text directly inside such tags is not rendered.
		 */
		private void addChilds(final Elements nodes) {
			if(nodes!=null)
				for (Element node : nodes) {
					if(node.nodeName().equals("p"))handler.post(paragraph(node));
					else if(node.nodeName().equals("h1"))handler.post(heading1(node));
					else if(node.nodeName().equals("h2"))handler.post(heading2(node));
					else if(node.nodeName().equals("h3"))handler.post(heading3(node));
					
					else if(node.nodeName().equals("br"))handler.post(lineBreak());
					else if(node.nodeName().equals("hr"))handler.post(horizontalRule());
					
					else if(node.nodeName().equals("img"))handler.post(image(node));
					
					else if(node.nodeName().equals("ul")){
						Elements list = node.children();
						for(Element el : list){
							handler.post(listItem(0, el));
						}
					}
					else if(node.nodeName().equals("ol")){
						int npp = 1;
						Elements list = node.children();
						for(Element el : list){
							handler.post(listItem(npp++, el));
						}						
					}
					else{
						addChilds(node.children());
					}
				}
		}
		@Override
		protected String doInBackground(String... params) {
			// Jsoup.parse wraps the fragment in html/head/body, so the document's child is the
			// html element, and addChilds reaches the content by recursing through it.
			Elements cont = Jsoup.parse(html).children();
			addChilds(cont);	
			return null;
		}

		@Override
		protected void onPostExecute(String result) { }
	}
}
