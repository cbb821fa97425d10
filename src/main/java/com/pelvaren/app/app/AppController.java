/*
 * Application subclass that exists before any activity. onCreate stores the instance in a static
 * field and opens the database session; the request queue is made on first use. Other code reaches
 * both through getInstance().
 */
package com.pelvaren.app.app;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pelvaren.app.greendao.DaoMaster;
import com.pelvaren.app.greendao.DaoSession;

/**
 * The Application: holds the one database session and the one Volley request queue.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        // The database file is named pelvaren-db and is opened writable once, here, for the whole
        // process.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "pelvaren-db", null);
        daoSession = new DaoMaster(helper.getWritableDatabase()).newSession();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public RequestQueue getRequestQueue() {
        // Created lazily from the application context, so the queue never holds an activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to TAG, so every queued request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
