/*
 * Shows a home list of notices fetched from the REST client, each row with a date, a typed title,
 * an optional summary and a preview image loaded in the background. loadData runs when the view is
 * created, and changeData swaps mNotices and refreshes HomeAdapter, which reads mNotices directly
 * instead of its own ArrayAdapter storage. Tapping a row opens WebViewActivity on the notice's
 * link. When the notice has no link, it opens a panel URL built from the panel id and the notice
 * number.
 */
package com.alrarix.ovey.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.alrarix.ovey.android.api.OveyRestClient;
import com.alrarix.ovey.android.data.v1.Notice;
import com.alrarix.ovey.android.util.HttpsCompatUtil;
import com.alrarix.ovey.android.util.UIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {
	HomeAdapter mHomeAdapter;
	/**
	 * changeData replaces this list wholesale, and it starts empty, so the adapter reports zero
	 * rows until the first fetch succeeds.
	 */
	List<Notice> mNotices = new ArrayList<Notice>();
	
	private AdapterView.OnItemClickListener mOnClickItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// The list has no header views, so the clicked position indexes mNotices directly.
        	Notice notice = mNotices.get(position);
        	String linkUrl = notice.getLinkUrl();
        	// Without a link, the URL falls back to the notice page under the configured panel;
        	// for example, panel id p1 and notice 42 give v2/panels/p1/notices/42 before
        	// getPanelUrl resolves it.
        	if(linkUrl == null)
        		linkUrl = HttpsCompatUtil.getPanelUrl(String.format("v2/panels/%s/notices/%d", OveyConfiguration.getInstance().getPanelId(), notice.getNo()));
        	// The web screen's title is the string form of the notice type.
        	startActivity(new Intent(getActivity(), WebViewActivity.class)
        			.putExtra("title", notice.getType().toString())
        			.putExtra("url", linkUrl));
        }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be an OveyActionBarActivity, and the action bar may still
		// be absent, hence the null check.
		OveyActionBarActivity activity = (OveyActionBarActivity)getActivity();
		if(activity.getSupportActionBar() != null)
			activity.getSupportActionBar().setTitle(R.string.tab_home);
		
		// Starts the request before the list exists; the success path calls changeData, which uses
		// the mHomeAdapter assigned below.
		loadData();
		
		ListView listView = new ListView(getActivity());
		mHomeAdapter = new HomeAdapter(getActivity(), R.layout.home_item);
		listView.setAdapter(mHomeAdapter);
		// A zero divider height makes the rows sit flush on home_bg.
		listView.setDividerHeight(0);
		listView.setBackgroundResource(R.drawable.home_bg);
		// A transparent cache color hint keeps home_bg visible while the list scrolls.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(mOnClickItemListener);
		
		return listView;
	}
	
	private void loadData() {
		final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.progress_wait_msg), true, true);
		OveyRestClient restClient = OveyRestClient.getInstance();
		
		// Notices are requested relative to the current time.
		restClient.getNotices(new Date())
			.onSuccess(new Continuation<List<Notice>, Void>() {
				@Override
				public Void then(Task<List<Notice>> task) throws Exception {
					changeData(task.getResult());
					return null;
				}
			})
			.continueWith(new Continuation<Void, Void>() {
				@Override
				public Void then(Task<Void> task) throws Exception {
					// Runs after success or failure, including an exception thrown in changeData,
					// and any fault goes to processError.
					pd.dismiss();
					if(task.isFaulted())
						UIUtil.processError(getActivity(), task.getError());
					
					return null;
				}
			});
	}

	private void changeData(List<Notice> notices) {
		mNotices = notices;
		mHomeAdapter.notifyDataSetChanged();
	}

	/**
	 * The superclass list is never filled: getCount and getView read the fragment's mNotices, so
	 * changeData plus notifyDataSetChanged is enough to refresh.
	 */
	private class HomeAdapter extends ArrayAdapter<List<Notice>> {
        public HomeAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
        	return mNotices.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            final Notice notice = mNotices.get(position);
            if (notice != null) {
                // Rows are recycled and a new row is inflated only when no convertView is offered,
                // so everything below must be reset for the current notice.
                if (v == null) {
                    LayoutInflater li = getLayoutInflater(null);
                    v = li.inflate(R.layout.home_item, null);
                }
                
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(notice.getRegisterAt());
                
                TextView tvDate = (TextView)v.findViewById(R.id.textViewDate);
                // Calendar months are 0-based, so a notice registered on 5 March in the default
                // time zone shows "3.5".
                tvDate.setText(String.format("%d.%d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
                
                Notice.NoticeType type = notice.getType();
                
                TextView tvTitle = (TextView)v.findViewById(R.id.textViewTitle);
                // The type's HTML prefix is placed in front of the title, and the combined text is
                // parsed as HTML.
                tvTitle.setText(Html.fromHtml(type.getHtml() + notice.getTitle()));
                
                ImageView ivIcon = (ImageView)v.findViewById(R.id.imageViewIcon);
                View layoutNotice = v.findViewById(R.id.layoutNotice);
                View layoutContent = v.findViewById(R.id.layoutContent);
                final ImageView ivPreview = (ImageView)v.findViewById(R.id.imageViewPreview);
                // A recycled row may still be downloading the previous notice's preview, and
                // cancelling that task stops its onPostExecute from putting a stale image here.
                if(ivPreview.getTag() != null) {
                	AsyncTask asyncTask = (AsyncTask)ivPreview.getTag();
                	asyncTask.cancel(true);
                }
                
			    String summary = notice.getSummary();
			    // With no summary the content area is hidden, but the preview branch below shows
			    // it again when an image URL exists, so this order matters.
			    if(summary != null) {
			    	layoutContent.setVisibility(View.VISIBLE);
			    	TextView tvContent = (TextView)v.findViewById(R.id.textViewContent);
			    	tvContent.setText(summary);
			    }
			    else
			    	layoutContent.setVisibility(View.GONE);
			    
			    final String previewImgUrl = notice.getPreviewImgUrl();
			    if(previewImgUrl != null) {
			    	// The placeholder stays visible until the download finishes.
			    	ivPreview.setImageResource(R.drawable.home_noimg);
                	ivPreview.setVisibility(View.VISIBLE);
                	layoutContent.setVisibility(View.VISIBLE);
			    	// The running task is stored as the view's tag, so the next bind of this row
			    	// can cancel it.
			    	ivPreview.setTag(new AsyncTask<Void, Void, Bitmap>() {
			    		
						@Override
						protected Bitmap doInBackground(Void... params) {
							URL url;
							Bitmap bitmap = null;
							// An IOException, or data that BitmapFactory cannot decode, leaves the
							// bitmap null.
							try {
								url = new URL(previewImgUrl);
								InputStream in = url.openStream();
								try {
									bitmap = BitmapFactory.decodeStream(in);
								} finally {
									in.close();
								}
							} catch (IOException e) {
							}
							
							return bitmap;
						}
						
						@Override
						protected void onPostExecute(Bitmap bitmap) {
							// Runs on the UI thread only if the task was not cancelled, and a null
							// bitmap clears the placeholder.
							ivPreview.setImageBitmap(bitmap);
						}
					}.execute());
			    }
			    else {
			    	ivPreview.setVisibility(View.GONE);
			    }
			    
			    // The icon and row background are picked per notice type.
			    switch(type) {
					case NEWS:
						ivIcon.setImageResource(R.drawable.home_blog_icon);
						layoutNotice.setBackgroundResource(R.drawable.home_blog_bg);
						break;
					case PERSONAL:
						ivIcon.setImageResource(R.drawable.home_mynotice_icon);
						layoutNotice.setBackgroundResource(R.drawable.home_mynotice_bg);
						break;
					case GENERAL:
						ivIcon.setImageResource(R.drawable.home_allnotice_icon);
						layoutNotice.setBackgroundResource(R.drawable.home_allnotice_bg);
						break;
				}
            }

            return v;
        }
    }
}
