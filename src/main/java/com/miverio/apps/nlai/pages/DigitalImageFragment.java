/*
 * Shows a digital document one page image at a time, with previous and next buttons and a
 * watermark caption that holds the user's id from settings. PageListTask runs first and fetches
 * the document's page ids; only when it succeeds does it replace pageIds and start a
 * PageImageTask. Each PageImageTask loads the image for the current pageIndex into the zoomable
 * view and resets its zoom. The progress bar also serves as a busy flag: the page buttons check
 * it, so a page change starts only when no load is showing progress.
 */
package com.miverio.apps.nlai.pages;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.component.TouchImageView;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;

import java.util.Vector;

public class DigitalImageFragment extends BaseFragment {

    /**
     * Sent as documentId in the page list request. newInstance sets it; otherwise it stays empty.
     */
    private String documentId = "";
    
    /**
     * Page ids in display order. The whole list is replaced only when PageListTask succeeds; until
     * then it is empty, so neither button's condition can pass.
     */
    private Vector<String> pageIds = new Vector<String>();
    /**
     * Zero-based index into pageIds. Only the buttons change it, and each change is followed by a
     * new PageImageTask.
     */
    private int pageIndex = 0;
    private Bitmap currentImage = null;
    
    private BaseActivity host;
    private LayoutInflater inflater;	
	
	public DigitalImageFragment() {
		title = "نمایش منبع";
	}
	
	public static DigitalImageFragment newInstance(String id) {
		
        DigitalImageFragment fragment = new DigitalImageFragment();
    	fragment.documentId = id;
	    
        return fragment;
	      
	}
	
	public void setupViews() {
		((TextView)rootView.findViewById(R.id.title)).setText(title);
		
		// The id from settings goes into the watermark caption shown over the page.
		String userName = MyApp.settings.id;
		((TextView)rootView.findViewById(R.id.watermark)).setText("کد شناسایی کاربر استفاده کننده: " + userName);
		
		rootView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pageIndex is zero-based. With 5 pages, index 4 is the last, and 4+1<5 is false.
                // A tap while a page is still loading is ignored, so pages never load out of order.
                if(pageIndex+1<pageIds.size() && rootView.findViewById(R.id.progressBar1).getVisibility()!=View.VISIBLE) {
                    pageIndex++;
                    new PageImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
            }
        });
		
		rootView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 there is no earlier page, so the tap does nothing.
                if(pageIndex>0 && rootView.findViewById(R.id.progressBar1).getVisibility()!=View.VISIBLE) {
                    pageIndex--;
                    new PageImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
            }
        });
		
	    // Only the page list is requested here. The first image load is started from
	    // PageListTask.showResult once page ids exist.
	    new PageListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	}
	
	/**
	 * The page number is shown one-based; for example, pageIndex 0 of 12 pages reads as page 1 of
	 * 12. Each arrow is tinted white when it can move and gray at the ends, using the same bounds
	 * as the click handlers.
	 */
	public void updatePageInfo() {
	    ((TextView)rootView.findViewById(R.id.page)).setText("صفحه " + String.valueOf(pageIndex+1) + " از " + String.valueOf(pageIds.size()));
	    ((ImageView)rootView.findViewById(R.id.prev)).setColorFilter(pageIndex>0? Color.argb(255, 255, 255, 255):Color.argb(255, 128, 128, 128));
	    ((ImageView)rootView.findViewById(R.id.next)).setColorFilter(pageIndex+1<pageIds.size()? Color.argb(255, 255, 255, 255):Color.argb(255, 128, 128, 128));	        
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.layout_nlai_digital_image, container, false);
		this.inflater = inflater;
		
		host = ((BaseActivity)rootView.getContext());
		
		((TouchImageView)rootView.findViewById(R.id.imageView1)).setMaxZoom(6f);
		((TouchImageView)rootView.findViewById(R.id.imageView1)).setMinZoom(0.5f);
		
		setupViews();
		
        return rootView;
    }
	
	private class PageListTask extends AsyncTask<String,Void,ApiException> {
        
        private ApiResult response;
        /**
         * Ids are collected in the task's own Vector, so a failed or partial load never changes
         * the list the buttons use.
         */
        private Vector<String> pageIds = new Vector<String>();
        
        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            
            ((TextView)rootView.findViewById(R.id.page)).setText("بارگزاری صفحات");
        }       

        protected ApiException loadPageIds(String... params) {
            ApiException result = null;
            try {
                
                SafeJsonObject request = new SafeJsonObject();
                request.json.put("documentId", DigitalImageFragment.this.documentId);
                
                response = Api.request("Library","Digital","documentPages",request,host);
                
                if(response.error==null) {
                    // The loop count comes from pageCount, not from the array's length; for
                    // example, pageCount 3 reads entries 0 to 2. Any exception while reading ends
                    // in the same content error.
                    long pageCount = response.response.getLong("pageCount");
                    SafeJsonArray pages = response.response.optArray("pages");
                    for(int i=0;i<pageCount;i++) {   
                        this.pageIds.add(pages.array.getString(i));                         
                    }                        
                } else {
                    // An API error is turned into an exception, so the catch below gives every
                    // failure the same message.
                    throw new ApiException("");
                }

            } catch (Exception e) {
                result = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return result;
        }

        protected void showResult(ApiException result) {
            try {

                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                
                // Retry starts a new PageListTask; declining pops this fragment, since there are
                // no pages to show.
                if (result != null) {
                    
                    ShareQuestionDialog questionBox = new ShareQuestionDialog(host);
                    questionBox.showQuestion(result.getMessage(), "سعی مجدد", "بازگشت", false);
                    questionBox.show();
                    questionBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(((ShareQuestionDialog)dialog).positiveClicked) {
                                new PageListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                            } else {                                
                                host.navigator.pop();       
                            }
                        }
                    });
                    
                } else {
                    
                    // pageIndex is not reset here. It is still 0, because the buttons cannot move
                    // it while pageIds is empty.
                    DigitalImageFragment.this.pageIds = this.pageIds;
                    
                    new PageImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                
                }
                
            } catch (Exception ee) {
        
            }
        }

        @Override
        protected ApiException doInBackground(String... params) {
            return loadPageIds(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showResult(result);
        }       
    }
	
	private class PageImageTask extends AsyncTask<String,Void,ApiException> {
        
        private Bitmap image;
        
        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            
            // The caption and arrow tints are refreshed before the download, so they already show
            // the new pageIndex while the image loads.
            updatePageInfo();
        }       

        protected ApiException loadImage(String... params) {
            ApiException result = null;
            try {
                
                SafeJsonObject request = new SafeJsonObject();
                // With an empty page list, get throws and the error dialog appears. Otherwise
                // pageIndex stays fixed during the load, because the buttons ignore taps while the
                // progress bar is visible.
                request.json.put("pageId", pageIds.get(pageIndex));
                
                image = Api.requestImage("Library","Digital","pageImage",request,host);
                
                // A null bitmap is treated as a failure, the same as an exception.
                if(image==null) {
                    throw new Exception("");
                }

            } catch (Exception e) {
                result = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return result;
        }

        protected void showResult(ApiException result) {
            try {

                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                
                if (result != null) {
                    
                    ShareQuestionDialog questionBox = new ShareQuestionDialog(host);
                    questionBox.showQuestion(result.getMessage(), "سعی مجدد", "بازگشت", false);
                    questionBox.show();
                    // Unlike the list task, declining here only closes the dialog. The previous
                    // image stays on screen while pageIndex and the caption already point at the
                    // requested page.
                    questionBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(((ShareQuestionDialog)dialog).positiveClicked) {
                                new PageImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                            }
                        }
                    });
                    
                } else {
                    
                    currentImage = this.image;
                    
                    ((ImageView)rootView.findViewById(R.id.imageView1)).setImageBitmap(currentImage);
                    ((TouchImageView)rootView.findViewById(R.id.imageView1)).setZoom(1f);
                    
                }
                
            } catch (Exception ee) {
        
            }
        }

        @Override
        protected ApiException doInBackground(String... params) {
            return loadImage(params);
        }

        @Override
        protected void onPostExecute(ApiException result) {
            showResult(result);
        }       
    }

}
