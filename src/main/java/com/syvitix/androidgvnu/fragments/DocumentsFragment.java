/*
 * Shows a paged list of a user's or group's documents, builds its whole view tree in code in
 * onAttach, and starts the first load from there. loadData fetches pages of 100 with DocsGet and
 * appends them to the shared docs vector, which both inner adapters read by position.
 * ListImageLoaderWrapper loads the thumbnails and calls back here when the list is scrolled to its
 * end, which fetches the next page. Tapping a row either returns the document to the calling
 * activity (select mode), downloads it, or opens it in a viewer. Uploads picked from the options
 * menu go to UploaderService, and their UPLOAD_DONE broadcast adds the new document to the top of
 * the list.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.Attachment;
import com.syvitix.androidgvnu.DocumentAttachment;
import com.syvitix.androidgvnu.DocumentChooserActivity;
import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.Navigate;
import com.syvitix.androidgvnu.PendingDocumentAttachment;
import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.UploaderService;
import com.syvitix.androidgvnu.VKAlertDialog;
import com.syvitix.androidgvnu.VKApplication;
import com.syvitix.androidgvnu.api.DocsDelete;
import com.syvitix.androidgvnu.api.DocsGet;
import com.syvitix.androidgvnu.api.Document;
import com.syvitix.androidgvnu.data.Groups;
import com.syvitix.androidgvnu.ui.ErrorView;
import com.syvitix.androidgvnu.ui.ListImageLoaderAdapter;
import com.syvitix.androidgvnu.ui.ListImageLoaderWrapper;
import com.syvitix.androidgvnu.ui.PaddingColorDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DocumentsFragment extends SherlockFragment implements ListImageLoaderWrapper.Listener {

	private FrameLayout contentView;
	private TextView emptyView;
	private ProgressBar bigProgress;
	private ErrorView error;
	private ListView list;
	
	protected boolean dataLoading = false;
	protected boolean moreAvailable = false;
	private ListImageLoaderWrapper imgWrapper;
	private FrameLayout footerView;
	private DocsAdapter adapter;
	private APIRequest currentReq;
	
	/**
	 * Negative values are groups: the group id is -ownerID. Zero or Global.uid both mean the
	 * current user's own documents.
	 */
	private int ownerID;
	/**
	 * Backs both adapters by index. Pages are appended, uploads are prepended and deletions are
	 * removed, and its size is the offset sent for the next page.
	 */
	private Vector<Document> docs=new Vector<Document>();
	/**
	 * Starts from the owner check and is replaced by the server's add flag after each successful
	 * page. It decides whether the add menu is inflated.
	 */
	private boolean canAdd=false;
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		act.setTitle(R.string.docs);
		SherlockFragmentActivity sa=getSherlockActivity();
		sa.getSupportActionBar().setDisplayShowTitleEnabled(true);
		sa.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		// Falls back to the current user when no "oid" argument is given. The arguments bundle
		// itself must be present.
		ownerID=getArguments().getInt("oid", Global.uid);
		selectMode=getArguments().getBoolean("select");
		canAdd=ownerID==0 || ownerID==Global.uid;
		
		contentView=new FrameLayout(act);
		contentView.setBackgroundColor(0xffffffff);
		
		footerView=new FrameLayout(act);
		
		ProgressBar pb=new ProgressBar(act);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		pb.setVisibility(View.GONE);
		
		list=new ListView(act);
		// Added before setAdapter, which older ListView versions require, and marked unselectable.
		// Its single child is the small progress bar that loadData shows while more pages remain.
		list.addFooterView(footerView, null, false);
		if(list.getAdapter()==null)
			list.setAdapter(adapter=new DocsAdapter());
		list.setDivider(null);
		// Below API 14 the cache color hint and background are set to match the white container,
		// so scrolling rows are not drawn on a dark cache colour.
		if(Build.VERSION.SDK_INT<14) {
			list.setCacheColorHint(0xffffffff);
			list.setBackgroundColor(0xffffffff);
		}
		list.setVerticalFadingEdgeEnabled(false);
		list.setSelector(R.drawable.highlight);
		list.setDivider(new PaddingColorDrawable(0xffE5E5E5, Global.scale(6)));
		list.setDividerHeight(Global.scale(1));
		list.setVisibility(View.GONE);
		contentView.addView(list);
		
		// The wrapper loads thumbnails through DocsThumbsAdapter and reports scroll events to this
		// fragment's Listener methods.
		imgWrapper=new ListImageLoaderWrapper(new DocsThumbsAdapter(), list, this);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Converts the list position to a docs index. No headers are added, so the two are
				// equal here, and the footer is not clickable.
				int i=position-list.getHeaderViewsCount();
				if(selectMode){
					Intent intent = new Intent();
					intent.putExtra("document", docs.get(i));
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}else{
					String thumb=docs.get(i).thumb;
					String url = docs.get(i).url;
					String fileName=docs.get(i).title;
					// A document without a thumbnail is treated as a plain file. On API 14+ it is
					// queued with DownloadManager into the public Downloads folder under the URL's
					// last path segment; otherwise the URL is handed to an ACTION_VIEW intent.
					// Documents with a thumbnail open in PhotoViewerFragment.
					if(thumb==null || thumb.length()<=0){
						if(Build.VERSION.SDK_INT>=14){
							Uri uri = Uri.parse(url);
							  DownloadManager.Request req = new DownloadManager.Request(uri);
							  req.setDestinationUri(Uri.fromFile(new File(
							    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment())));
							  if (Build.VERSION.SDK_INT >= 14) {
							  req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							  req.allowScanningByMediaScanner();
							  }
							  DownloadManager mgr = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
							  mgr.enqueue(req);
						  } 
						  else {
							  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							  getActivity().startActivity(intent);
						  }
					} else {
						Bundle args=new Bundle();
						args.putString("doc_url", url);
						args.putString("doc_title", fileName);
						Navigate.to("PhotoViewerFragment", args, getActivity(), true, -1, -1);
					}
				}
			}
		});
		
		// The long-press menu is offered only outside select mode, and only for the user's own
		// documents or for a group the user administers.
		if(!selectMode && (ownerID==Global.uid || ownerID==0 || (ownerID<0 && Groups.isGroupAdmin(-ownerID)))){
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					final int i=position-list.getHeaderViewsCount();
					final Document doc=docs.get(i);
					new VKAlertDialog.Builder(getActivity()).setItems(new String[]{getString(R.string.download), getString(R.string.delete)}, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cases follow the order of the items array: 0 is download through
							// ACTION_VIEW, 1 is delete after a confirmation dialog.
							switch(which){
							case 0:
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.url)));
								break;
							case 1:
								confirmAndDelete(doc);
								break;
							}
						}
					}).show();
					return true;
				}
			});
		}
		
		emptyView=new TextView(act);
		emptyView.setTextColor(0xff777777);
		emptyView.setText(R.string.no_docs);
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		emptyView.setLayoutParams(lparams);
		emptyView.setVisibility(View.GONE);
		contentView.addView(emptyView);
		
		bigProgress=new ProgressBar(act);
		FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		bigProgress.setVisibility(View.VISIBLE);
		contentView.addView(bigProgress);
		
		error=(ErrorView) View.inflate(getActivity(), R.layout.error, null);
		// Retry swaps the error view for the big spinner and reloads from offset docs.size(),
		// which is still 0 when this view is shown.
		error.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				error.setVisibility(View.GONE);
				bigProgress.setVisibility(View.VISIBLE);
				loadData();
			}
		});
		error.setVisibility(View.GONE);
		contentView.addView(error);
		
		// The first request starts here, before onCreateView; its callbacks touch the views built
		// above, so they must exist first.
		loadData();
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.syvitix.androidgvnu.UPLOAD_DONE");
		// Registered on the application context, so it receives broadcasts only from senders
		// holding this permission and survives view recreation. It is unregistered in onDestroy.
		VKApplication.context.registerReceiver(receiver, filter, "com.syvitix.androidgvnu.permission.ACCESS_DATA", null);
	}
	
	private static final int ADD_RESULT=101;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// canAdd may later be set by the server, so this runs again when loadData calls
		// invalidateOptionsMenu.
		if(ownerID==Global.uid || ownerID==0 || canAdd)
			inflater.inflate(R.menu.docs, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==R.id.add){
			Intent intent=new Intent(getActivity(), DocumentChooserActivity.class);
			intent.putExtra("no_my", true);
			intent.putExtra("limit", 100);
			// The chosen files come back in onActivityResult under ADD_RESULT.
			startActivityForResult(intent, ADD_RESULT);
		}
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same view built in onAttach is returned; nothing is inflated here.
		return contentView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any page request still in flight when the fragment is destroyed.
		if(currentReq!=null)
			currentReq.cancel();
		// The try/catch is there because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		try{ VKApplication.context.unregisterReceiver(receiver); }catch(Exception x){}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Thumbnail loading is paused while the fragment is not in the foreground; onResume
		// restarts it.
		imgWrapper.deactivate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imgWrapper.activate();
	}
	
	private BroadcastReceiver receiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.syvitix.androidgvnu.UPLOAD_DONE".equals(intent.getAction())) {
				Attachment na = intent.getParcelableExtra("attachment");
				if (na instanceof DocumentAttachment) {
					DocumentAttachment att=(DocumentAttachment) na;
					// Only uploads for the owner shown here are added. The extension is the text
					// after the last dot, so "report.v2.pdf" gives "pdf", and a title without a
					// dot gives the whole title.
					if(att.oid==ownerID){
						Document doc=new Document();
						doc.did=att.did;
						doc.oid=att.oid;
						doc.size=att.size;
						doc.thumb=att.thumb;
						doc.title=att.title;
						doc.url=att.url;
						String[] sp=att.title.split("\\.");
						doc.ext=sp[sp.length-1];
						
						// Adding at index 0 puts the new document at the top, and it also raises
						// docs.size(), the offset of the next page request, by one.
						docs.add(0, doc);
						updateList();
					}
				}
			}
		}
	};
	
	private void confirmAndDelete(final Document doc) {
		new VKAlertDialog.Builder(getActivity())
		.setTitle(R.string.confirm)
		.setMessage(R.string.document_delete_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete(doc);
			}
		})
		.setNegativeButton(R.string.no, null)
		.show();
	}
	
	private void doDelete(final Document doc){
		// On success the same Document object is removed. An error code of -1 shows err_text; any
		// other code shows the generic error. wrapProgress shows progress while the request runs.
		new DocsDelete(doc.oid, doc.did)
		.setCallback(new DocsDelete.Callback(){
			@Override
			public void success() {
				docs.remove(doc);
				updateList();
			}
			@Override
			public void fail(int ecode, String emsg) {
				Toast.makeText(getActivity(), ecode==-1 ? R.string.err_text : R.string.error, Toast.LENGTH_SHORT).show();
			}
		})
		.wrapProgress(getActivity())
		.exec(getActivity());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		if(reqCode==ADD_RESULT && resCode==Activity.RESULT_OK){
			// Starts one UploaderService job per chosen file. For a group the id is sent positive,
			// so ownerID -42 becomes group_id "42". Results come back through the UPLOAD_DONE
			// receiver.
			ArrayList<Parcelable> docs=data.getParcelableArrayListExtra("documents");
			for(Parcelable p:docs){
				PendingDocumentAttachment att=(PendingDocumentAttachment)p;
				Intent intent = new Intent(getActivity(), UploaderService.class);
				intent.putExtra("new", 1);
				intent.putExtra("file", att.url);
				intent.putExtra("id", att.did);
				intent.putExtra("type", UploaderService.TYPE_DOCUMENT);
				if(ownerID<0){
					HashMap<String, String> params=new HashMap<String, String>();
					params.put("group_id", ""+(-ownerID));
					intent.putExtra("req_params", params);
				}
				getActivity().startService(intent);
			}
		}
	}
	
	@Override
	public void onScrolledToLastItem() {
		// The dataLoading check keeps a second page request from starting while one is pending.
		if(moreAvailable && !dataLoading)
			loadData();
	}

	@Override
	public void onScrollStarted() {}
	@Override
	public void onScrollStopped() {}
	
	public void loadData(){
		dataLoading=true;
		// Requests 100 documents starting at the current count. For example, with 100 loaded and a
		// total of 250, the next call asks for offset 100.
		currentReq=new DocsGet(ownerID, docs.size(), 100)
		.setCallback(new DocsGet.Callback(){
			@Override
			public void success(int total, Vector<Document> docs, boolean add) {
				canAdd=add;
				getSherlockActivity().invalidateOptionsMenu();
				
				DocumentsFragment.this.docs.addAll(docs);
				bigProgress.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				// With 200 of 250 loaded this is true, so the footer spinner stays visible; at 250
				// of 250 it is false and paging stops.
				moreAvailable= DocumentsFragment.this.docs.size()<total;
				footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				updateList();
				dataLoading=false;
				if(total==0)
					emptyView.setVisibility(View.VISIBLE);
				currentReq=null;
			}
			@Override
			public void fail(int ecode, String emsg) {
				currentReq=null;
				dataLoading=false;
				// A failure before anything has loaded replaces the spinner with the full error
				// view. A failure on a later page keeps the list and only shows a toast.
				if(DocumentsFragment.this.docs.size()==0){
					error.setErrorInfo(ecode, emsg);
					Global.showViewAnimated(error, true, 300);
					Global.showViewAnimated(bigProgress, false, 300);
				}else{
					Toast.makeText(getActivity(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}
		})
		.exec(contentView);
	}
	
	public void updateList(){
		// Posted to the UI thread so callers on any thread can refresh the adapter and the
		// thumbnail requests.
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
			}
		});
	}
	
	private boolean selectMode;
	
	private class DocsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return docs.size();
		}
		@Override
		public Object getItem(int position) {
			// No item object is returned; the click handlers read docs by index instead.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;
			if(v==null)
				v=View.inflate(getActivity(), R.layout.documents_item, null);
			
			Document doc=docs.get(position);
			
			((TextView)v.findViewById(R.id.docs_item_title)).setText(doc.title);
			((TextView)v.findViewById(R.id.docs_item_type)).setText(doc.ext.toUpperCase().substring(0, Math.min(doc.ext.length(), 4)));
			
			String info=doc.ext+", "+Global.langFileSize(doc.size, getResources());
			((TextView)v.findViewById(R.id.docs_item_info)).setText(info);
			// The thumbnail is either set from the wrapper's cache or cleared, so a recycled row
			// does not keep the previous document's image.
			if(doc.thumb!=null){
				if(imgWrapper.isAlreadyLoaded(doc.thumb))
					((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(imgWrapper.get(doc.thumb));
				else
					((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(null);
			}else
				((ImageView)v.findViewById(R.id.docs_item_thumb)).setImageBitmap(null);
			return v;
		}
	}
	
	private class DocsThumbsAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount() {
			return docs.size();
		}
		@Override
		public int getImageCountForItem(int item) {
			// Each document with a thumbnail has exactly one image to load; the others have none.
			return docs.get(item).thumb!=null ? 1 : 0;
		}
		@Override
		public String getImageURL(int item, int image) {
			return docs.get(item).thumb;
		}
		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Maps the item index back to a list position. Only rows on screen are updated, using
			// a child index relative to the first visible position, and the change is posted to
			// the UI thread.
			int i=item+list.getHeaderViewsCount();
			if(i>=list.getFirstVisiblePosition() && i<=list.getLastVisiblePosition()){
				final View v=list.getChildAt(i-list.getFirstVisiblePosition());
				contentView.post(new Runnable(){
					@Override
					public void run(){
						// getChildAt can return null if the row is not laid out.
						if(v!=null){
							View vv=v.findViewById(R.id.docs_item_thumb);
							if(vv!=null)
								((ImageView)vv).setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}
}
