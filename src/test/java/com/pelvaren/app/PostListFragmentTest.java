/*
 * Robolectric tests that drive MainActivity and its PostListFragment against a Python posts server
 * running as a separate process. Each test alternates real sleeps with advancing the main looper:
 * the sleeps let Volley's network threads finish, and the looper delivers their results. idleUntil
 * repeats this pairing until a condition holds. Rows are read by binding fresh view holders, and
 * server traffic is checked by counting queries in the server's stderr log.
 */
package com.pelvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.R.id;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvaren.app.activity.MainActivity;
import com.pelvaren.app.app.AppController;
import com.pelvaren.app.fragment.PostListFragment;
import com.pelvaren.app.greendao.Article;
import com.pelvaren.app.greendao.ArticleDao;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The jobs of the post list, from MainActivity, against the stand-in in stubs/ and its sample posts:
 * Post 1 to Post 12, odd ids in category 1, even ids in category 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PostListFragmentTest {

    /**
     * Receives the server's stderr; redirectError(File) truncates the file on each start, so
     * counts cover only the current server process.
     */
    private static final File LOG = new File("target/posts_server.log");
    /**
     * Static, so one process serves every test in the class until a test stops it.
     */
    private static Process server;

    @Before
    public void startServer() throws Exception {
        // After a test calls stopServer the process is dead, so the next test starts a fresh one
        // here.
        if (server == null || !server.isAlive()) {
            server = new ProcessBuilder("python3", "stubs/posts_server.py").redirectError(LOG).start();
            // Waits for the port to accept connections: up to 100 tries 50 ms apart, about five
            // seconds, returning at the first successful connect.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("localhost", 8765)) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(50);
                }
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private static ActivityController<MainActivity> start(long catId) {
        // Only catId is set, so catName and catSlug reach the fragment as null.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("catId", catId));
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of 20 ms, about four seconds: the sleep gives background threads real
        // time, and idleFor runs main-thread tasks due in that span.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    // Gives a request that should not be made the time to come
    private static void idle() throws Exception {
        // Same pairing as idleUntil, run once for a fixed 300 ms because there is no condition to
        // wait on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static RecyclerView list(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.list_view);
    }

    private static ArticleDao articles() {
        return AppController.getInstance().getDaoSession().getArticleDao();
    }

    // Each row's text, as the adapter binds it
    private static List<String> rows(RecyclerView list, int viewId) {
        List<String> rows = new ArrayList<String>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder per row, so every row is read whether or not it is laid out on screen;
            // view type 0 is the only type the adapter makes.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(viewId)).getText().toString());
        }
        return rows;
    }

    private static List<String> posts(int newest, int oldest, int step) {
        List<String> titles = new ArrayList<String>();
        // Counts down, newest first, in the order the list shows them: posts(12, 2, 2) gives Post
        // 12, 10, 8, 6, 4, 2.
        for (int id = newest; id >= oldest; id -= step) {
            titles.add("Post " + id);
        }
        return titles;
    }

    // How often the stand-in was asked for a query, from its request log
    private static int requests(String query) {
        try {
            // Counts occurrences of the query followed by a space; limit -1 keeps trailing empty
            // pieces, so an occurrence at the very end still counts. Example: a log holding
            // "page=3 " once splits into two pieces, giving 1. The query also matches inside
            // longer queries, so "page=3" counts category requests too.
            return new String(Files.readAllBytes(LOG.toPath())).split(query + " ", -1).length - 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void launcherShowsAllPostsOrTheCategoryOfTheExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms that the manifest's launcher intent resolves to MainActivity, then reuses that
        // intent to build the activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        for (long catId : new long[]{0, 2}) {
            launch.putExtra("catId", catId);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            Object fragment = activity.getSupportFragmentManager().getFragments().get(0);
            assertEquals(catId, ((PostListFragment) fragment).getArguments().getLong("catId"));
            // Page one holds 10 of the 12 posts; category 2 has the six even ids, and 10 - 2 * 2 =
            // 6.
            idleUntil(() -> list(activity).getAdapter().getItemCount() == 10 - catId * 2);
        }
    }

    @Test
    public void firstLoadShowsStoredRowsThenStoresPageOne() throws Exception {
        // The arguments follow the schema's order: id 12, title Old, status 1, dateLocal "local
        // date", then liked, deleted, favorite and readLater all true.
        articles().insert(new Article(12L, "Old", "", "", 0, "", "", "", "", 1, "", "", "", "", "", 0, 0, 0,
                "local date", true, true, true, true));

        ActivityController<MainActivity> controller = start(0).create().start().resume();
        RecyclerView list = list(controller.get());
        // The main looper has not been idled yet, so no response can have arrived, and the one row
        // is the stored article.
        assertEquals(1, list.getAdapter().getItemCount());
        controller.visible();
        idleUntil(() -> list.getAdapter().getItemCount() == 10);

        assertEquals(posts(12, 3, 1), rows(list, R.id.title));
        assertEquals("Excerpt 12", rows(list, R.id.excerpt).get(0));
        assertEquals(9, AppController.getInstance().getDaoSession().getArticleCategoryDao().count());

        // The stored article takes the server's fields, keeping liked, favorite and its local date
        Article article = articles().load(12L);
        assertEquals("Post 12", article.getTitle());
        assertEquals("local date", article.getDateLocal());
        assertTrue(article.getLiked() && article.getFavorite());
        assertFalse(article.getDeleted() || article.getReadLater());
    }

    @Test
    public void categoryShowsOnlyItsLinkedArticles() throws Exception {
        // Loading all posts first stores page one's articles and their category links.
        RecyclerView all = list(start(0).setup().get());
        idleUntil(() -> all.getAdapter().getItemCount() == 10);

        // First the stored ones: the even ids of the ten newest
        ActivityController<MainActivity> controller = start(2).create().start().resume();
        RecyclerView list = list(controller.get());
        // Before any idling, category 2 shows only the stored even ids, 12 down to 4; the fetch
        // adds Post 2.
        assertEquals(posts(12, 4, 2), rows(list, R.id.title));
        controller.visible();
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(posts(12, 2, 2), rows(list, R.id.title));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        RecyclerView list = list(start(0).setup().get());
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        // Scrolling near the end asks for page 2, which holds the two oldest posts.
        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals(posts(12, 1, 1), rows(list, R.id.title));

        // Page 3 is empty; scrolling asks for nothing after it
        list.scrollToPosition(11);
        idleUntil(() -> requests("page=3") == 1);
        // Leaving the end and coming back must not ask for the empty page a second time.
        list.scrollToPosition(0);
        idle();
        list.scrollToPosition(11);
        idle();
        assertEquals(1, requests("page=3"));
    }

    @Test
    public void pullToRefreshRebuildsTheListFromPageOne() throws Exception {
        MainActivity activity = start(0).setup().get();
        RecyclerView list = list(activity);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        idleUntil(() -> list.getAdapter().getItemCount() == 12);

        // Robolectric does not run the end of the swipe's animation, which calls the listener
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout);
        // Reflection reaches the fragment's listener, so the test can call onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh clears the adapter's rows at once, before any response arrives.
        assertEquals(0, list.getAdapter().getItemCount());
        list.scrollBy(0, -1000);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(posts(12, 3, 1), rows(list, R.id.title));
        assertFalse(refresh.isRefreshing());

        // Offline, the spinner stops too
        stopServer();
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // id is the design library's R.id; snackbar_text is found only while a Snackbar is
        // showing.
        idleUntil(() -> activity.findViewById(id.snackbar_text) != null);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void offlineShowsStoredRowsAndASnackbar() throws Exception {
        // Stopped after @Before started it, so the first load fails and only the stored row can
        // fill the list.
        stopServer();
        articles().insert(new Article(1L, "Stored", "", "", 0, "", "", "", "", 0, "", "", "", "", "", 0, 0, 0,
                "", false, false, false, false));

        MainActivity activity = start(0).setup().get();
        idleUntil(() -> activity.findViewById(id.snackbar_text) != null);
        assertEquals("You are offline!", ((TextView) activity.findViewById(id.snackbar_text)).getText());
        assertTrue(rows(list(activity), R.id.title).contains("Stored"));
        // The progress view ends hidden even though the load failed.
        assertEquals(View.GONE, activity.findViewById(R.id.progressView).getVisibility());

        TextView ok = (TextView) activity.findViewById(id.snackbar_action);
        assertEquals("Ok", ok.getText().toString());
        ok.performClick();
        idleUntil(() -> activity.findViewById(id.snackbar_text) == null);
    }

    @Test
    public void progressViewShowsUntilTheCategoryFirstGetsPosts() throws Exception {
        View progress = start(1).create().start().resume().get().findViewById(R.id.progressView);
        assertEquals(View.VISIBLE, progress.getVisibility());
        idleUntil(() -> progress.getVisibility() == View.GONE);

        // Remembered on a restart
        MainActivity again = start(1).create().start().resume().get();
        // Checked before any idling, so no response from this launch can have hidden the progress
        // view.
        assertEquals(View.GONE, again.findViewById(R.id.progressView).getVisibility());
        idleUntil(() -> list(again).getAdapter().getItemCount() == 6);
    }

    @Test
    public void hiddenPageLoadsOnlyOnceVisible() throws Exception {
        MainActivity activity = start(0).setup().get();
        // catId 2, added beside the launcher's own list.
        PostListFragment page = PostListFragment.newInstance(2, "Tech", "tech");
        // Set before the fragment is added, so the page is created already hidden.
        page.setUserVisibleHint(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        idle();
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.list_view);
        assertEquals(0, list.getAdapter().getItemCount());
        // Counted from the log, so the hidden page made no request for category 2.
        assertEquals(0, requests("category=2&page=1"));

        page.setUserVisibleHint(true);
        idleUntil(() -> list.getAdapter().getItemCount() == 6);
    }
}
