/*
 * Shows a paged list of articles for one category, or for all categories when the id is 0. Pages
 * of ten are read from the local greenDAO database and filled from a remote posts endpoint through
 * Volley. updateList reads the local page at page. When that page is empty it calls
 * fetchAllArticles, which requests the same page, upserts the articles and their category links,
 * and then calls updateList again to show them. The scroll listener, swipe refresh, onResume and
 * the network callbacks all share page, listEnded and listItems. The DAOs and views are set in
 * onCreateView, so loading can only start after it has run.
 */
package com.pelvaren.app.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvaren.app.R;
import com.pelvaren.app.adapter.PostListAdapter;
import com.pelvaren.app.app.AppConfig;
import com.pelvaren.app.app.AppController;
import com.pelvaren.app.greendao.Article;
import com.pelvaren.app.greendao.ArticleCategory;
import com.pelvaren.app.greendao.ArticleCategoryDao;
import com.pelvaren.app.greendao.ArticleDao;
import com.pelvaren.app.greendao.Category;
import com.pelvaren.app.greendao.CategoryDao;
import com.pelvaren.app.greendao.DaoSession;
import com.pelvaren.app.helper.SessionManager;
import com.pelvaren.app.model.Post;
import com.pelvaren.app.utils.EndlessRecyclerViewScrollListener;

import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built through newInstance so the category travels in the arguments bundle, which the framework
 * restores when it recreates the fragment with the empty constructor.
 */
public class PostListFragment extends Fragment {

    private static final String TAG = PostListFragment.class.getSimpleName();

    private SessionManager session;
    private OnFragmentInteractionListener mListener;
    private RecyclerView listView;
    private PostListAdapter listAdapter;
    /**
     * Passed to PostListAdapter in onCreateView and then changed in place, with
     * notifyDataSetChanged after each change so the RecyclerView redraws.
     */
    private List<Article> listItems = new ArrayList<Article>();

    // Views
    private LinearLayoutManager mLayoutManager;
    private View progressView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessRecyclerViewScrollListener mEndListener;
    private Snackbar snackbar;

    // App database
    protected ArticleDao articleDao;
    protected CategoryDao categoryDao;
    protected ArticleCategoryDao articleCategoryDao;

    /**
     * A 1-based page number used both as the local offset ((page - 1) * 10, so page 3 skips 20
     * rows) and as the page query parameter sent to the server.
     */
    private int page = 1;
    /**
     * Set when the server reports zero posts; it stops scroll-triggered loading until a swipe
     * refresh clears it.
     */
    private boolean listEnded = false;
    private DaoSession daoSession;
    private QueryBuilder<Article> queryBuilder;

    /**
     * A value of 0 selects the all-articles query with no category join; the id is also used in
     * the request URL and in the session key for this category.
     */
    private long catId;
    private String catName;
    private String catSlug;

    // Fragment view arguments
    private static final String ARG_ID = "catId";
    private static final String ARG_NAME = "catName";
    private static final String ARG_SLUG = "catSlug";

    public PostListFragment() {
        // Required empty public constructor
    }


    /**
     * The values are stored under ARG_ID, ARG_NAME and ARG_SLUG and read back in onCreate.
     */
    public static PostListFragment newInstance(long id, String name, String slug) {

        PostListFragment fragment = new PostListFragment();
        Bundle args = new Bundle();

        args.putLong(ARG_ID, id);
        args.putString(ARG_NAME, name);
        args.putString(ARG_SLUG, slug);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments catId stays 0 and catName stays null, so the fragment lists all
        // articles.
        if (getArguments() != null) {

            catId = getArguments().getLong(ARG_ID);
            catName = getArguments().getString(ARG_NAME);
            catSlug = getArguments().getString(ARG_SLUG);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_post_list, container, false);

        progressView = rootView.findViewById(R.id.progressView);

        // Refresh widget
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // Post list view
        listView = (RecyclerView) rootView.findViewById(R.id.list_view);

        listAdapter = new PostListAdapter(getActivity(), listItems);
        // Tells the RecyclerView that item changes do not alter its own size, so it can skip a
        // full layout pass.
        listView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());

        // If setAdapter throws, the stack trace is printed and the list is left without an
        // adapter.
        try {
            listView.setAdapter(listAdapter);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Refresh
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh resets paging, empties the list and goes straight to the network for
                // page 1 instead of reading the local database first.
                page = 1;
                listEnded = false;
                listItems.clear();
                listAdapter.notifyDataSetChanged();
                fetchAllArticles(false);
            }
        });


        // Session manager
        session = new SessionManager(getActivity());

        // Database
        daoSession = AppController.getInstance().getDaoSession();
        articleDao = daoSession.getArticleDao();
        categoryDao = daoSession.getCategoryDao();
        articleCategoryDao = daoSession.getArticleCategoryDao();

        initScroll();

        return rootView;
    }

    private void initScroll()
    {
        // Any listener added by an earlier call is removed first, so listView does not get two
        // load-more callbacks for one scroll.
        if (mEndListener != null)
        {
            listView.removeOnScrollListener(mEndListener);
        }

        mEndListener = new EndlessRecyclerViewScrollListener(mLayoutManager)
        {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view)
            {
                // The listener's own page counter is ignored; the fragment's page field decides
                // which ten rows come next.
                if(!listEnded)
                    updateList("scroll");
            }
        };

        listView.addOnScrollListener(mEndListener);
    }

    private void updateList(String from){

        queryBuilder = null;

        // catId 0 means no category filter; rows come newest id first, ten per page.
        if(catId == 0) {
            queryBuilder = articleDao.queryBuilder()
                    .offset((page - 1) * 10).limit(10)
                    .orderDesc(ArticleDao.Properties.Id);
        }else{
            queryBuilder = articleDao.queryBuilder()
                    .offset((page - 1) * 10).limit(10)
                    .orderDesc(ArticleDao.Properties.Id);

            // Joins ArticleCategory rows whose ArticleId equals the article's primary key and
            // keeps only those whose CategoryId is this category, e.g. catId 5 lists only articles
            // linked to category 5.
            queryBuilder.join(ArticleCategory.class, ArticleCategoryDao.Properties.ArticleId)
                    .where(ArticleCategoryDao.Properties.CategoryId.eq(catId));
        }

        List<Article> chk_list = queryBuilder.build().list();
        // A non-empty local page is appended and page advances, e.g. ten rows on page 1 make the
        // next call read offset 10.
        if(chk_list.size() > 0) {
            listItems.addAll(chk_list);
            listAdapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
            page++;
        }else{
            // An empty local page falls through to the server for the same page; after storing the
            // result, the callback calls updateList again to read it from the database.
            fetchAllArticles(false);
        }

    }

    private void fetchAllArticles(Boolean refresh) {

        // The progress view is shown only until the first non-empty response for this category has
        // set the session flag, e.g. posts_loaded_5 for category 5.
        if (session.getIntValue("posts_loaded_" + catId) != 1){
            showDialog();
        }

        if(refresh){
            page = 1;
        }

        // Fetch one page of posts for this category
        String url = AppConfig.URL_POSTS + "?category=" + catId + "&page=" + String.valueOf(page);
        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideDialog();

                Log.i(catName + " Posts", "url: "+url + ", response: " + response);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing status or count key throws JSONException, which the catch below
                    // prints.
                    String status = jObj.getString("status");

                    // Check response status
                    if (status.equals("ok")) {

                        int count = jObj.getInt("count");
                        if(count > 0){

                            session.setValue("posts_loaded_" + catId, 1);

                            Gson gson = new Gson();
                            // TypeToken keeps the generic List<Post> type so Gson can build Post
                            // objects from the data array.
                            Type listType = new TypeToken<List<Post>>(){}.getType();
                            List<Post> tmpList = gson.fromJson(jObj.getJSONArray("data").toString(), listType);

                            Article storedArticle;
                            for (int i = 0; i < tmpList.size(); i++) {

                                // Load item from DB
                                storedArticle = articleDao.load((long) tmpList.get(i).getId());

                                Boolean tmpLiked = false;
                                Boolean tmpFav = false;
                                String tmpDate = new Date().toString();
                                if(storedArticle == null) {

                                    // Article does not exist, insert
                                    Article localItem = new Article(Long.valueOf(tmpList.get(i).getId()),
                                            tmpList.get(i).getTitle(),
                                            tmpList.get(i).getExcerpt(),
                                            tmpList.get(i).getContent(),
                                            tmpList.get(i).getAuthorId(),
                                            tmpList.get(i).getDate(),
                                            tmpList.get(i).getModifiedDate(),
                                            tmpList.get(i).getLink(),
                                            tmpList.get(i).getSlug(),
                                            0,
                                            tmpList.get(i).getCommentStatus(),
                                            tmpList.get(i).getThumbnail(),
                                            tmpList.get(i).getThumbnailSmall(),
                                            tmpList.get(i).getThumbnailMedium(),
                                            tmpList.get(i).getThumbnailLarge(),
                                            tmpList.get(i).getLikesCount(),
                                            tmpList.get(i).getCommentsCount(),
                                            tmpList.get(i).getViewsCount(),
                                            new Date().toString(), tmpLiked, false, tmpFav, false
                                    );

                                    // Only newly inserted articles get their category rows and
                                    // links upserted; a null link id lets the database assign one.
                                    // Articles already stored keep their existing links.
                                    for (Post.Categories cat : tmpList.get(i).getCategories()) {
                                        categoryDao.insertOrReplace(new Category(Long.valueOf(cat.getId()), cat.getName(), cat.getSlug(), 0, 0));

                                        articleCategoryDao.insertOrReplace(new ArticleCategory(null, Long.valueOf(cat.getId()), Long.valueOf(tmpList.get(i).getId())));
                                    }

                                    articleDao.insert(localItem);

                                }else{
                                    // Update article, keeping local flags and date

                                    tmpLiked = storedArticle.getLiked();
                                    // The local liked flag, favorite flag and local date survive
                                    // the update, while all server fields are overwritten and the
                                    // deleted and read-later flags are reset to false.
                                    tmpFav = storedArticle.getFavorite();
                                    tmpDate = storedArticle.getDateLocal();

                                    storedArticle.setId((long) tmpList.get(i).getId());
                                    storedArticle.setTitle(tmpList.get(i).getTitle());
                                    storedArticle.setExcerpt(tmpList.get(i).getExcerpt());
                                    storedArticle.setContent(tmpList.get(i).getContent());
                                    storedArticle.setAuthorId(tmpList.get(i).getAuthorId());
                                    storedArticle.setDate(tmpList.get(i).getDate());
                                    storedArticle.setModifiedDate(tmpList.get(i).getModifiedDate());
                                    storedArticle.setLink(tmpList.get(i).getLink());
                                    storedArticle.setSlug(tmpList.get(i).getSlug());
                                    storedArticle.setStatus(0);
                                    storedArticle.setCommentStatus(tmpList.get(i).getCommentStatus());
                                    storedArticle.setThumbnail(tmpList.get(i).getThumbnail());
                                    storedArticle.setThumbnailSmall(tmpList.get(i).getThumbnailSmall());
                                    storedArticle.setThumbnailMedium(tmpList.get(i).getThumbnailMedium());
                                    storedArticle.setThumbnailLarge(tmpList.get(i).getThumbnailLarge());
                                    storedArticle.setLikesCount(tmpList.get(i).getLikesCount());
                                    storedArticle.setCommentsCount(tmpList.get(i).getCommentsCount());
                                    storedArticle.setViewsCount(tmpList.get(i).getViewsCount());
                                    storedArticle.setDateLocal(tmpDate);
                                    storedArticle.setLiked(tmpLiked);
                                    storedArticle.setDeleted(false);
                                    storedArticle.setFavorite(tmpFav);
                                    storedArticle.setReadLater(false);

                                    articleDao.insertOrReplace(storedArticle);

                                }
                            }

                            // On refresh the list is emptied and page is reset again, because
                            // scrolling may have moved page on while the request was in flight;
                            // updateList then shows page 1 from the database.
                            if(refresh){
                                listItems.clear();
                                page = 1;
                            }

                            updateList("fetch articles");


                        }else{
                            // Zero posts means the server has no more pages for this category, so
                            // scroll loading stops.
                            listEnded = true;
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, catName + " Post List Error: "+error.getMessage());
                // The same offline message is shown for every Volley error, whatever its cause.
                showSnackBar("You are offline!", listView);
                hideDialog();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // With a pager, a fragment that is already resumed gets no new onResume when it becomes
        // visible, so it is called here to load its data.
        if (isVisibleToUser && isResumed()) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the visible fragment loads: it first shows whatever page 1 the database holds, then
        // refreshes page 1 from the server. If the database has nothing, updateList also starts a
        // request, so two requests for page 1 can be in flight at once.
        if (getUserVisibleHint()) {

            updateList("oncreate");

            fetchAllArticles(true);
        }

    }

    public void showSnackBar(String text, final View view){
        // LENGTH_INDEFINITE keeps the bar on screen until the Ok action dismisses it.
        snackbar = Snackbar.make(view, text, Snackbar.LENGTH_INDEFINITE)
                .setAction("Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                    }
                });

        snackbar.show();
    }

    private void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the progress view; hideDialog removes it from layout with GONE.
     */
    private void showDialog() {

        progressView.setVisibility(View.VISIBLE);

    }

    private void hideDialog() {

        progressView.setVisibility(View.GONE);

    }

    /**
     * Forwards the uri to the host only when a listener has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach means the fragment no longer holds its former host.
        mListener = null;
    }

    /**
     * Callback for passing interactions in this fragment on to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Hosts implement this to receive a uri passed from the fragment through onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
