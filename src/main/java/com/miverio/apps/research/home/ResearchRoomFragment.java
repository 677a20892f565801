/*
 * Lists the rooms (Event objects) of one publisher in a RecyclerView with pull-to-refresh. When
 * built from a room id, MembershipCheckTask first fetches that room's publisher membership number,
 * stores it in publisherId and then starts RoomListTask; when built from a publisher id,
 * RoomListTask runs directly. RoomListTask queries the API in the background into its own list,
 * then on the UI thread swaps that list into rooms and notifies the adapter. The adapter shows a
 * single placeholder row while rooms is empty, or else one row per room with a description button.
 * The visibility of the progress bar serves as the busy flag shared by the refresh handler and
 * both tasks.
 */
package com.miverio.apps.research.home;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.research.R;
import com.miverio.apps.events.Event;
import com.miverio.apps.share.api.Api;
import com.miverio.apps.share.api.ApiException;
import com.miverio.apps.share.api.ApiResult;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.MyApp;
import com.miverio.apps.share.util.HttpClient;
import com.miverio.apps.share.util.SafeJsonArray;
import com.miverio.apps.share.util.SafeJsonObject;
import com.miverio.apps.share.util.ShareQuestionDialog;
import com.miverio.apps.share.util.ShareUtils;
import com.miverio.apps.share.util.Config;

import java.util.Vector;

public class ResearchRoomFragment extends BaseFragment {
    private RoomAdapter adapter;
    private LayoutInflater inflater;
    private RecyclerView roomList;

    private String publisherId;
    private String roomId;
    private String roomTitle;

    /**
     * Set when a room row's button is tapped; it supplies the text shown in the description
     * dialog.
     */
    private Event selectedRoom;

    /**
     * Replaced as a whole by RoomListTask rather than filled in place; the adapter reads this
     * field on every call.
     */
    private Vector<Event> rooms = new Vector<Event>();

    private BaseActivity host;
    /**
     * Tells "not loaded yet" apart from "loaded but empty", so the placeholder's no-data text
     * stays hidden until a load finishes, whether it succeeded or failed.
     */
    private boolean roomsLoaded = false;

    /**
     * Both factories set the fields of the fragment they return. Exactly one of publisherId and
     * roomId is non-null afterwards.
     */
    public static ResearchRoomFragment newByPublisher(String publisherId, String title) {
        ResearchRoomFragment fragment = new ResearchRoomFragment();
        fragment.publisherId = publisherId;
        fragment.roomTitle = title;
        fragment.roomId = null;
        return fragment;
    }

    public static ResearchRoomFragment newByRoomId(String roomId, String title) {
        ResearchRoomFragment fragment = new ResearchRoomFragment();
        fragment.publisherId = null;
        fragment.roomTitle = title;
        fragment.roomId = roomId;
        return fragment;
    }

    /**
     * The generic title set here is overwritten in setupViews with one built from roomTitle.
     */
    public ResearchRoomFragment() {
        title = "غرفه ها";
    }

    public void setupViews() {
        title = "غرفه های " + roomTitle;
        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe1);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a task is running, the spinner is visible, so a swipe only stops the
                // refresh indicator instead of starting a second request.
                if (rootView.findViewById(R.id.progressBar1).getVisibility() == View.VISIBLE) {
                    ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);
                } else {
                    new RoomListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            }
        });

        roomList = (RecyclerView) rootView.findViewById(R.id.listView1);
        roomList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        adapter = new RoomAdapter();
        roomList.setAdapter(adapter);

        // Without a publisher id, it is first resolved from the room id
        if (rooms.size() == 0) {
            if (publisherId == null)
                new MembershipCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            else
                new RoomListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            // Rooms kept from an earlier load are reused when the view is recreated; the adapter
            // already reads them, so only the spinner needs hiding.
            rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the publisher id for a fragment built with newByRoomId, then hands off to
     * RoomListTask.
     */
    private class MembershipCheckTask extends AsyncTask<String, Integer, ApiException> {
        Context context;
        String membershipNo;

        @Override
        protected ApiException doInBackground(String... params) {
            ApiException error = null;

            try {
                // The room id is substituted for the "{id}" placeholder in the configured URL; any
                // transport error or empty body is reported as a connection failure.
                HttpClient.HttpResponse response = HttpClient.getAuthenticated(MyApp.settings.urlPublisherId.replace("{id}", roomId), null, null);

                if (response.error == null && response.body != null) {
                    SafeJsonObject json = new SafeJsonObject(response.body);
                    membershipNo = json.getString("fipaMembershipNo");
                    // A membership number of "0" is treated as "publisher not found", and no room
                    // list is requested.
                    if (membershipNo.equals("0"))
                        error = new ApiException("ناشر این محتوا یافت نشد");
                } else {
                    error = new ApiException("عدم امکان اتصال به سرور");
                }

            } catch (Exception e) {
                // Any exception thrown while requesting or parsing, such as malformed JSON, ends
                // up as this single generic content error.
                error = new ApiException("خطا در محتوای دریافتی از سرور");
            }

            return error;
        }

        /**
         * Runs on the UI thread; exceptions raised while touching the views are caught and ignored
         * here.
         */
        protected void onPostExecute(ApiException result) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (result != null)
                    ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
                else {
                    // Stores the resolved id in the page's field, which RoomListTask reads in the
                    // background.
                    publisherId = membershipNo;
                    // Chained only after publisherId has been assigned on the UI thread; the new
                    // task's onPreExecute shows the spinner again before its background step reads
                    // the field.
                    new RoomListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            context = rootView.getContext();
        }
    }

    /**
     * Loads every room for the current publisherId through the API and publishes the result only
     * on success.
     */
    private class RoomListTask extends AsyncTask<String, Integer, ApiException> {
        Context context;
        private ApiResult response;
        /**
         * Each task fills its own list, so a failure partway through never leaves a partial list
         * in rooms.
         */
        public Vector<Event> loadedRooms = new Vector<Event>();

        @Override
        protected ApiException doInBackground(String... params) {
            ApiException error = null;

            try {
                SafeJsonObject searchParams = new SafeJsonObject();
                searchParams.json.put("publisherId", publisherId);

                // The context comes from onPreExecute, which always runs before doInBackground.
                response = Api.request("Common", "Room", "getAllByPublisherId", searchParams, context);
                if (response.error != null)
                    error = response.error;
                else {
                    // Each element of "items" becomes one Event, in array order; for example,
                    // three items give loadedRooms of size 3.
                    SafeJsonArray eventArray = response.response.optArray("items");
                    for (int i = 0; i < eventArray.array.length(); i++) {
                        Event event = new Event(eventArray.getObject(i));
                        loadedRooms.add(event);
                    }
                }

            } catch (Exception e) {
                error = new ApiException("خطا در اطلاعات ذخیره شده");
            }

            return error;
        }

        protected void onPostExecute(ApiException result) {
            try {
                rootView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipe1)).setRefreshing(false);

                // Set on failure as well, so after an error with no earlier data the placeholder
                // shows its no-data text.
                roomsLoaded = true;
                if (result == null) {
                    // The list is swapped before the notify call, because the adapter's count and
                    // bindings read rooms directly.
                    rooms = loadedRooms;
                    adapter.notifyDataSetChanged();
                } else {
                    ShareUtils.showMessage(result.getMessage(), Config.MessageType.error);
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
            rootView.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    class RoomAdapter extends RecyclerView.Adapter {

        public RoomAdapter() {
        }

        @Override
        public int getItemCount() {
            // An empty list still yields one row, the placeholder: 0 rooms gives 1 row, and 4
            // rooms give 4 rows.
            return rooms.size() == 0 ? 1 : rooms.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether rooms is empty, so every row in a pass shares one
            // type: 0 for the placeholder, 1 for rooms.
            return (rooms.size() == 0 ? 0 : 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createRoomHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RoomViewHolder holder = (RoomViewHolder) viewHolder;
            bindRoom(holder, position);
        }

        public void bindRoom(RoomViewHolder holder, int position) {
            try {
                // Branches on the type stored in the holder at creation, which matches the layout
                // inflated for it.
                if (holder.viewType == 0) {
                    // INVISIBLE rather than GONE keeps the placeholder's layout space while
                    // loading.
                    holder.itemView.findViewById(R.id.noData).setVisibility(roomsLoaded ? View.VISIBLE : View.INVISIBLE);
                } else if (holder.viewType == 1) {
                    Event room = rooms.get(position);

                    ((TextView) holder.itemView.findViewById(R.id.field1)).setText(room.title);
                    ((TextView) holder.itemView.findViewById(R.id.field3)).setText(room.startDate);
                    ((TextView) holder.itemView.findViewById(R.id.field4)).setText(room.endDate);
                    ((TextView) holder.itemView.findViewById(R.id.field5)).setText(room.phone);
                    ((TextView) holder.itemView.findViewById(R.id.field6)).setText(room.address);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Type 0 inflates the empty layout and any other type inflates the room item layout; the
         * type is kept in the holder for binding and clicks.
         */
        public RoomViewHolder createRoomHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == 0)
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_room_empty, parent, false);
            else
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_research_room_item, parent, false);

            RoomViewHolder vh = new RoomViewHolder(v, viewType);
            return vh;
        }
    }

    class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public int viewType;

        @Override
        public void onClick(View v) {
            // Reads the holder's current adapter position at click time rather than a position
            // captured at bind time.
            int position = getAdapterPosition();

            if (viewType == 1) {
                selectedRoom = rooms.get(position);

                if (v.getId() == R.id.buttonDesc) {
                    ShareQuestionDialog questionDialog = new ShareQuestionDialog(rootView.getContext());
                    questionDialog.showQuestion(selectedRoom.description, "بستن", "", true);
                    questionDialog.setMessage("توضیحات غرفه");
                    questionDialog.show();
                }
            }
        }

        public RoomViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;

            // Only room rows get the listener, since the description button belongs to the item
            // layout.
            if (viewType == 1) {
                v.findViewById(R.id.buttonDesc).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_research_room, container, false);
        this.inflater = inflater;
        // Assumes the inflater's context is a BaseActivity; any other context makes this cast
        // throw.
        host = (BaseActivity) rootView.getContext();

        setupViews();
        return rootView;
    }
}
