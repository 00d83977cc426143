/*
 * Base class for the app's screens. It inflates a layout root, runs data requests on worker
 * threads, and offers helpers for stashing models in a Bundle, loading images, showing empty
 * states and formatting money input. onActivityCreated restores saved state, sets the toolbar
 * title, then calls the subclass's findData, which fetches through makeDataSourceRequest and draws
 * in afterRequest. Started requests are tracked in tasks and marked killed in onStop, so their
 * UI-thread results are dropped. Cached data sources are kept per model class until the view is
 * destroyed, and a static per-model timestamp limits how often the cache is refreshed across all
 * fragments.
 */
package org.quaralix.financial40.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.DataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.PersistModel;

/**
 * getDataSource registers this fragment as the error listener on every source it returns, so a
 * failed fetch reaches onError and by default replaces the layout with an error message.
 */
public abstract class Fin40Fragment extends Fragment implements DataSource.OnErrorListener{
    public static final String PREF_EMAIL = "email_address";

    /**
     * Assigned in onCreate. Most helpers dereference it, so they need onCreate to have run first.
     */
    protected Fin40Activity activity;

    protected ViewGroup layoutRoot;
    protected Set<DataSourceRequest> tasks = new HashSet<DataSourceRequest>(); //Requests started by this fragment

    /**
     * One cached source per model class, filled lazily by getDataSource. It is replaced with an
     * empty map in onDestroyView, so a recreated view gets sources again from the factory.
     */
    private Map<Class<?>, CachedDataSource> dataSources = new HashMap<Class<?>, CachedDataSource>();

    /**
     * Static, so it is shared by every fragment instance. It maps a model name to the time, in
     * milliseconds since the epoch, at which a refresh was last started.
     */
    private static Map<String, Long> lastRefresh = new HashMap<String, Long>();

    //region Serialization stuff
    protected abstract void restoreInstanceState(Bundle state);

    /**
     * beforeStash runs before serialization. For a null object the key is simply not written, and
     * getObject then returns null for it.
     */
    protected void putObject(Bundle state, String key, PersistModel object){
        if(object == null)
            return;
        GsonDataSerializer<PersistModel> serializer = GsonDataSerializer.getForClass(PersistModel.class);
        object.beforeStash();
        String stash = serializer.serialize(object);
        state.putString(key, stash);
    }

    /**
     * Null entries are dropped, and beforeStash runs on each remaining model before the whole list
     * is serialized into one string under the key.
     */
    protected void putObjectList(Bundle state, String key, Collection<? extends PersistModel> objects){
        if(objects == null)
            return;
        GsonDataSerializer<PersistModel> serializer = GsonDataSerializer.getForClass(PersistModel.class);
        List<PersistModel> models = new ArrayList<>();
        for(PersistModel model : objects){
            if(model != null) {
                model.beforeStash();
                models.add(model);
            }
        }
        String stash = serializer.serialize(models);
        state.putString(key, stash);
    }

    /**
     * Unlike getDataSource, this is not cached: every call asks the primary factory again and adds
     * the auth header only when a token exists.
     */
    protected <T extends PersistModel> DataSource<T> getPrimaryDataSource(Class<T> cls) {
        DataSource<T> dataSource = activity.dataSourceFactory.primaryFactory.getForClass(cls);
        if (activity.authToken != null)
            dataSource.setProperty(getResources().getString(R.string.header_key_auth), activity.authToken);
        return dataSource;
    }

    protected <T extends PersistModel> CachedDataSource<T> getDataSource(Class<T> cls){
        CachedDataSource<T> dataSource = dataSources.get(cls);
        if(dataSource == null){
            dataSource = activity.dataSourceFactory.getForClass(cls);
            dataSources.put(cls, dataSource);
        }
        // The listener and the auth header are applied again on every call, cache hits included,
        // so a token obtained after the source was cached is still sent.
        dataSource.setOnErrorListener(this);
        if (activity.authToken != null)
            dataSource.setProperty(getResources().getString(R.string.header_key_auth), activity.authToken);
        return dataSource;
    }

    /**
     * Reverse of putObject: a missing key gives null, and afterStash runs only on a non-null
     * result.
     */
    protected <T extends PersistModel> T getObject(Bundle state, String key, Class<T> cls){
        String object = state.getString(key);
        if(object == null)
            return null;

        GsonDataSerializer<T> serializer = GsonDataSerializer.getForClass(cls);
        T deserialized = serializer.deserialize(object);
        if(deserialized != null)
            deserialized.afterStash();
        return deserialized;
    }

    /**
     * List form of getObject. afterStash runs on each non-null element, and a missing key or
     * failed parse gives null.
     */
    protected <T extends PersistModel> List<T> getObjectList(Bundle state, String key, Class<T> cls){
        String stash = state.getString(key);
        if(stash == null)
            return null;

        GsonDataSerializer<T> serializer = GsonDataSerializer.getForClass(cls);
        List<T> deserialized = serializer.deserialize_array(stash);
        if(deserialized != null) {
            for(T model : deserialized)
                if(model != null)
                    model.afterStash();
        }

        return deserialized;
    }
    //endregion

    //region Lifecycle stuff
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Fin40Activity)getActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataSources = new HashMap<Class<?>, CachedDataSource>();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        layoutRoot = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        return layoutRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen in the activity's menu each time it returns to the foreground.
        activity.setMenuItem(getMenuTitle());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // State is restored before findData so subclasses can skip fetching data they already
        // have.
        if (savedInstanceState != null)
            restoreInstanceState(savedInstanceState);

        activity.setTitleText(getToolbarTitle());
        findData();

        // Passing null when this fragment is not a ToolbarIconListener clears any listener left by
        // the previous fragment.
        Fin40Activity.ToolbarIconListener listener = this instanceof Fin40Activity.ToolbarIconListener ? (Fin40Activity.ToolbarIconListener) this : null;
        activity.setToolbarIconListener(listener);
    }

    /**
     * Shows the optional message, then goes back one back-stack entry, or shows getBackupFragment
     * when the back stack is empty.
     */
    protected void abortFragment(@Nullable String message){
        if(message != null)
            activity.showMessage(message);
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
            activity.getSupportFragmentManager().popBackStack();
        else
            activity.showFragment(getBackupFragment(), null);
    }

    protected Fin40Fragment getBackupFragment(){
        return new HomeFragment();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pending requests must not deliver results once the fragment has stopped
        for(DataSourceRequest request : tasks)
            request.killed = true;
        tasks = new HashSet<DataSourceRequest>();
    }

    //endregion

    //region Abstract & Virtual
    protected abstract void findData();

    public abstract String getMenuTitle();

    public void doSearch(){

    }

    protected Pair<String,String> getToolbarTitle(){
        return null;
    }

    protected int getLayoutId(){
        return R.layout.fragment_loading;
    }
    //endregion
    //region Helper Methods

    protected static abstract class DataSourceRequest implements Runnable{
        public Activity uiActivity;
        public boolean resultOnUiThread = true;
        /**
         * Volatile because onStop writes it on the UI thread while run reads it on the worker
         * thread.
         */
        public volatile boolean killed = false;

        public void doRequest(){}

        public void afterRequest(){}

        @Override
        public void run() {
            doRequest();
            // With resultOnUiThread false, afterRequest runs on the worker thread straight after
            // doRequest, and killed is not consulted.
            if(!resultOnUiThread)
                afterRequest();
            else if(!killed && uiActivity != null) {
                uiActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        afterRequest();
                    }
                });
            }
        }
    }

    protected void makeDataSourceRequest(DataSourceRequest request){
        // uiActivity is set before the thread starts so that run can post afterRequest back to the
        // UI thread.
        request.uiActivity = activity;
        tasks.add(request);
        (new Thread(request)).start();
    }

    protected void setTextOrHide(TextView view, CharSequence text){
        // Null or empty text collapses the view with GONE, so it takes no layout space.
        if(text == null || text.length() <= 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    protected void setImage(ImageView view, String imageURL){
        if (imageURL == null)
            return;
        Picasso.with(activity)
                .load(imageURL)
                .into(view);
    }

    protected void setImageOrHide(ImageView view, String imageURL){
        // The view stays hidden unless Picasso reports success. afterImageLoaded runs whether the
        // load succeeds or fails.
        view.setVisibility(View.GONE);
        if (imageURL == null)
            return;

        Picasso.with(activity)
                .load(imageURL)
                .into(view, new HideCallback(view, this));
    }
    /**
     * Static and holding the fragment explicitly, so one callback serves both the view and the
     * fragment's afterImageLoaded hook.
     */
    private static class HideCallback implements Callback{
        private View view;
        Fin40Fragment fragment;
        public HideCallback(View v, Fin40Fragment fragment){
            view = v;
            view.setVisibility(View.GONE);
            this.fragment = fragment;
        }

        @Override
        public void onSuccess() {
            view.setVisibility(View.VISIBLE);
            fragment.afterImageLoaded();
        }

        @Override
        public void onError() {
            fragment.afterImageLoaded();
        }
    }

    protected void afterImageLoaded(){}

    protected void no_content(String message){
        no_content(message, layoutRoot);
    }
    /**
     * Posted with runOnUiThread so it can be called from worker threads, for example through
     * handleError.
     */
    protected void no_content(final String message, final ViewGroup viewGroup){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewGroup.removeAllViews();
                TextView noView = (TextView) getLayoutInflater(null).inflate(R.layout.no_content, viewGroup, false);
                noView.setText(message);
                viewGroup.addView(noView);
            }
        });
    }

    @Override
    public void onError(int httpCode){
        handleError(httpCode);
    }

    /**
     * The default ignores httpCode and shows a generic message; subclasses can override it to
     * react to particular codes.
     */
    protected void handleError(int httpCode){
        no_content("There was an error retrieving this content.");
    }

    /**
     * Refreshes only when the last refresh for this model name is older than cache_age
     * milliseconds. A missing entry counts as 0, so the first call refreshes. The timestamp is
     * stored before the request starts, so a second call during the fetch does not start another
     * one. Example: with cache_age 60000 and a refresh at t=0, calls are skipped until t exceeds
     * 60000.
     */
    public void refreshCache(final CachedDataSource<? extends PersistModel> dataSource){
        long now = (new Date()).getTime();

        Long cacheTimestamp = lastRefresh.get(dataSource.modelName);
        if(cacheTimestamp == null)
            cacheTimestamp = 0L;
        if(cacheTimestamp == null || now - cacheTimestamp > activity.getResources().getInteger(R.integer.cache_age)){
            lastRefresh.put(dataSource.modelName, now);
            makeDataSourceRequest(new DataSourceRequest() {
                @Override
                public void doRequest() {
                    dataSource.refreshList();
                }

                @Override
                public void afterRequest() {
                    onCacheRefreshed();
                }
            });
        }
    }

    protected SharedPreferences getPrefs(){
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    protected void onCacheRefreshed(){
    }
    //endregion

    public static final NumberFormat moneyFormat = NumberFormat.getCurrencyInstance(Locale.US);
    /**
     * Strips every non-digit and reads the result as cents. "$12.34" becomes "1234", giving 12.34,
     * and "5" gives 0.05. An empty or null string throws inside the try and returns 0.
     */
    public static double getMoney(String moneyField){
        double value;
        try{
            value = Double.parseDouble(moneyField.replaceAll("\\D", ""));
        } catch(Exception e){
            return 0;
        }
        return value / 100;
    }

    /**
     * Limits typed characters to digits, '.', ',' and '$'; getMoney ignores everything except the
     * digits.
     */
    private static KeyListener keyListener = DigitsKeyListener.getInstance("0123456789.,$");
    private static TextWatcher moneyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Reformats on each edit. Typing "5" after "$12.34" gives "$12.345", which becomes 12345
        // cents and is replaced with "$123.45". The replace fires this method again, but the text
        // then already matches its formatted form, so it stops there.
        @Override
        public void afterTextChanged(Editable s) {
            String currentInput = s.toString();
            double value = getMoney(currentInput);
            String formatted = moneyFormat.format(value);
            if(!currentInput.equals(formatted))
                s.replace(0, s.length(), formatted);
        }
    };

    public void makeMoneyField(EditText input){
        // Phone input type gives a numeric-style keyboard. One static key listener and watcher are
        // shared by every money field.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setKeyListener(keyListener);
        input.addTextChangedListener(moneyWatcher);
    }

    /**
     * Indefinite snackbar that stays until dismissed. Its LOGIN action opens the login fragment
     * under the tag "BT_LOGIN".
     */
    public void showLoginSnackbar(ViewGroup fragmentView){
        Snackbar messageBar = Snackbar.make(fragmentView, "You must be logged in", Snackbar.LENGTH_INDEFINITE)
            .setAction("LOGIN", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showFragment(new BudgetTrackerLoginFragment(), "BT_LOGIN");
                }

            });
        // snackbar_text is the design library's message view, looked up here to recolor the
        // message text white.
        TextView tv = (TextView) messageBar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        messageBar.setActionTextColor(getResources().getColor(R.color.light_color));
        messageBar.getView().setBackgroundColor(getResources().getColor(R.color.mid_color));

        messageBar.show();
    }
}
