/*
 * Shows one authority record: a background task fetches the record by authorityId, parses the
 * response body into a MarcRecordParser, and the fragment draws it inside the single row of a
 * RecyclerView as a header for each group followed by one line for each entry. Create the fragment
 * with newInstance so that authorityId is set before onCreateView calls setupViews, which starts
 * the first load. LoadAuthorityTask hands its parsed record to the detail field on the UI thread
 * and then redraws the list. Tapping an entry opens a book, another authority or a web page,
 * depending on which links the entry carries.
 */
package com.miverio.apps.nlai.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.MarcRecordParser;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;

public class AuthorityDetailFragment extends BaseFragment {
	
	/**
	 * Set only through newInstance; it replaces the {id} placeholder in the authority URL for
	 * every load, including retries and swipe refreshes.
	 */
	private String authorityId;
	
	private BaseActivity host;
	private LayoutInflater inflater;
	
	private RecyclerView list;
	private AuthorityAdapter adapter;
	/**
	 * Record the adapter draws from; null until the first successful load and replaced after each
	 * later one. While it is null, bindItems throws inside its try and the row keeps its inflated
	 * layout.
	 */
	private MarcRecordParser detail;
	
	public AuthorityDetailFragment() {
		title = "مستندات";
	}
	
	public static AuthorityDetailFragment newInstance(String id) {
		  
        AuthorityDetailFragment fragment = new AuthorityDetailFragment();
    	fragment.authorityId=id;
        
        return fragment;
	      
	}
	
	/**
	 * Redrawing the whole list is enough because the adapter always has one row, and bindItems
	 * rebuilds that row from detail.
	 */
	private void rebuildList(){		
		adapter.notifyDataSetChanged();
	}
	
	public void setupViews() {
		((TextView)rootView.findViewById(R.id.title)).setText(title);
		
		SwipeRefreshLayout swipe1 = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
		swipe1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A visible progress bar means a LoadAuthorityTask is still running, so the swipe
                // is stopped instead of starting a second, overlapping load.
                if(rootView.findViewById(R.id.progressBar1).getVisibility()==View.VISIBLE) {
                    ((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                } else {
                    // loadDetail does not read the string argument; the id comes from authorityId.
                    new LoadAuthorityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
                }
            }
        });
		
		list = (RecyclerView) rootView.findViewById(R.id.listView1);
		list.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		adapter = new AuthorityAdapter();
		list.setAdapter(adapter);
		
        // The adapter must be attached before this load, because showResult calls rebuildList on
        // it.
        new LoadAuthorityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	}
	    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.layout_nlai_detail_authority, container, false);
		this.inflater = inflater;
		
		// host is used to pop this fragment when the user declines a retry after a failed load.
		host = ((BaseActivity)rootView.getContext());
		
		setupViews();
		
        return rootView;
    }
	
	class AuthorityAdapter extends RecyclerView.Adapter<AuthorityViewHolder> {

	    public AuthorityAdapter() {}

	    @Override
	    public int getItemCount() {
	        // The whole record is drawn into this one row's container, so the count does not
	        // depend on detail.
	        return 1;
	    }
	    
	    @Override
        public AuthorityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent,viewType);
        }
	    
	    @Override
	    public void onBindViewHolder(AuthorityViewHolder holder, int position) {
	        bindItems(holder, position);
	    }
	    
	    public void bindItems(AuthorityViewHolder holder, int position) {
	        
	        if(position==0) {
	            
	            try {
	                
	                holder.titleView.setText(detail.typeLabel);
	                
                    // The same holder can be bound again after a reload; without clearing it, the
                    // groups would be appended a second time.
                    holder.container.removeAllViews();
                    
                    for(int i=0;i<detail.groups.size();i++) {   
                        
                        // Inflated without a parent, so the layout_ attributes on the root of this
                        // XML are not applied and the container's defaults are used.
                        View v1 = inflater.inflate(R.layout.layout_nlai_detail_item_1, null);
                        
                        ((TextView)v1.findViewById(R.id.title)).setText(detail.groups.get(i).key);
                        
                        holder.container.addView(v1);
                        
                        for(int j=0;j<detail.groups.get(i).entries.size();j++) {
                            
                            MarcRecordParser.ResultField f = detail.groups.get(i).entries.get(j);
                            
                            View v2 = inflater.inflate(R.layout.layout_nlai_detail_item_2, null);
                            
                            ((TextView)v2.findViewById(R.id.title)).setText(f.text);
                            
                            holder.container.addView(v2);
                            
                            // The entry is stored as the view's tag, and the click listener reads
                            // the tapped entry back from the view.
                            v2.setTag(f);
                            
                            v2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    
                                    MarcRecordParser.ResultField f = ((MarcRecordParser.ResultField)v.getTag());
                                    
                                    // The three link checks are independent, so an entry that
                                    // carries more than one link triggers each matching action in
                                    // turn, for example opening a book and also opening a browser.
                                    if(f.biblioLink!=null) {
                                        ((BaseActivity)rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null,BookDetailFragment.newInstance(f.biblioLink)));
                                    }
                                    
                                    if(f.authorityLink!=null) {
                                        ((BaseActivity)rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null,AuthorityDetailFragment.newInstance(f.authorityLink)));
                                    }
                                    
                                    if(f.webLink!=null) {
                                        ShareUtils.openUrl(f.webLink, rootView.getContext());
                                    }
                                    
                                }
                            });
                            
                            // An entry counts as linked if any of its three links is set. Linked
                            // entries get the accent color and a visible link icon; other entries
                            // get gray text, and their icon is removed from the layout.
                            boolean isLinked = (f.authorityLink!=null || f.biblioLink!=null || f.webLink!=null);
                            
                            ((TextView)v2.findViewById(R.id.title)).setTextColor(isLinked? Color.parseColor("#673bb7"):Color.parseColor("#444444"));
                            
                            v2.findViewById(R.id.imageLink).setVisibility(isLinked? View.VISIBLE:View.GONE);
                            
                            if(f.authorityLink!=null) {
                                ((ImageView)v2.findViewById(R.id.imageLink)).setImageResource(R.drawable.icon_link_hierarchy);
                            } else {
                                ((ImageView)v2.findViewById(R.id.imageLink)).setImageResource(R.drawable.icon_link_hierarchy);
                            }
                            
                        }                        
                        
                    }	                
	                
	            } catch(Exception e) {
	                
	            }
	            
	        }
	        
	    }
	    
	    public AuthorityViewHolder inflateHolder(ViewGroup parent, int viewType) {
	        // Inflated against the parent but not attached, so the XML layout params apply and
	        // RecyclerView attaches the view itself.
	        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_nlai_detail_authority_item_detail, parent, false);
	        return new AuthorityViewHolder(v);
	    }
	    
	}
	
	class AuthorityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout container;
        public TextView titleView;
        
        public AuthorityViewHolder(View v) {
            super(v);
            
            container = (LinearLayout)v.findViewById(R.id.linear1);
            titleView = (TextView)v.findViewById(R.id.title);
            
        }
        
        @Override
        public void onClick(View v) {
        }
    }
	
	/**
	 * The task returns null on success or an ApiException that carries a message for the user on
	 * failure. The parsed record is passed separately in the result field.
	 */
	private class LoadAuthorityTask extends AsyncTask<String,Void,ApiException> {
		Context context;
		
		/**
		 * Written in doInBackground and read in showResult; AsyncTask makes the background
		 * thread's writes visible in onPostExecute.
		 */
		MarcRecordParser result;
		
		@Override
		protected void onPreExecute() {
			// Taken on the UI thread before the background work starts, and used later to build
			// the error dialog.
			context = rootView.getContext();
			rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		}		

		protected ApiException loadDetail(String... params) {
			ApiException result = null;
			try {
				// The {id} placeholder in the settings URL is replaced with the record id; for
				// example, a template ending in authority/{id} with id 42 ends in authority/42.
				HttpClient.HttpResponse response = HttpClient.getAuthenticated(
						MyApp.settings.urlAuthority.replace("{id}", authorityId), null, null);
				
				// Success needs both no error and a non-null body. Any other response gets the
				// first message, while an exception, including one thrown while parsing the body,
				// gets the other message in the catch.
				if(response.error==null && response.body!=null) {
					
					// This assigns the task field; the local result stays null, which tells
					// showResult the load succeeded.
					this.result = new MarcRecordParser(response.body);
					
				} else {
					result = new ApiException("عدم امکان اتصال به سرور");
				}

			} catch (Exception e) {
				result = new ApiException("خطا در محتوای دریافتی از سرور");
			}

			return result;
		}

		protected void showResult(ApiException result) {
			try {

				// Both indicators are stopped before the branch, so they stop whether the load
				// succeeded or failed.
				rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				((SwipeRefreshLayout)rootView.findViewById(R.id.swipe1)).setRefreshing(false);
				
				// A non-null result means failure. Retry starts a new task because an AsyncTask
				// instance can run only once; declining pops this fragment from the navigator.
				if (result != null) {
					
					ShareQuestionDialog questionBox = new ShareQuestionDialog(context);
					questionBox.showQuestion(result.getMessage(), "سعی مجدد", "بازگشت", false);
					questionBox.show();
					questionBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(((ShareQuestionDialog)dialog).positiveClicked) {
								new LoadAuthorityTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
							} else {	
								host.navigator.pop();		
							}
						}
					});
					
				} else {
					
					// detail is assigned only here, on the UI thread, so bindItems never sees a
					// partly built record.
					detail = this.result;
					
					rebuildList();
				
				}
				
			} catch (Exception ee) {
		
			}
		}

		@Override
		protected ApiException doInBackground(String... params) {
			return loadDetail(params);
		}

		@Override
		protected void onPostExecute(ApiException result) {
			showResult(result);
		}		
	}
	

}
