/*
 * Builds a horizontally scrolling bar of buttons inside the host activity, one block per code from
 * Profile.menuBarItems() and in that order, each gated by a profile module flag or the login mode.
 * The host activity may add its own buttons through the MenuBar interface. onCreateView stores the
 * inflater that createButton later reuses, so buttons can only be built after it has run. Left and
 * right arrows show that buttons lie outside the visible scroll area. setArrows runs once after
 * the first layout pass and again on every scroll event from ScrollViewExt. Results of the Edicola
 * task return through the DataHandler methods, which do nothing.
 */
package it.zalrotia.mylib.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ABiblioMultiple;
import it.zalrotia.mylib.activities.AChiediBibliotecario;
import it.zalrotia.mylib.activities.AComunicazioni;
import it.zalrotia.mylib.activities.AFavorites;
import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.activities.APreferences;
import it.zalrotia.mylib.activities.AUserPanel;
import it.zalrotia.mylib.activities.localization.ALocList;
import it.zalrotia.mylib.activities.localization.ALocListExpandable;
import it.zalrotia.mylib.activities.localization.ALocMapViewAll2;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.EdicolaHandler;
import it.zalrotia.mylib.control.ListHelper;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Profile.Module;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.intents.ScanIntent;
import it.zalrotia.mylib.interfaces.MenuBar;
import it.zalrotia.mylib.view.ScrollViewExt;
import it.zalrotia.mylib.view.ScrollViewListener;

import org.json.JSONObject;

public class FMenuBar extends Fragment implements DataHandler<JSONObject>, ScrollViewListener {

    /**
     * Set in onCreateView and read by createButton and by the activity's getMenuBarButton, so it
     * is null until the view has been created.
     */
    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.menubar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // Every button is added to this container; it is final so the layout listener below can
        // read it.
        final ViewGroup group = (ViewGroup) getView().findViewById(R.id.menubar);

        // Arrows are wired only when the layout has a scroll view and it is a ScrollViewExt;
        // otherwise the arrows are never updated.
        View scroll = getView().findViewById(R.id.scrollView);
        if (scroll != null) {
            if (scroll instanceof ScrollViewExt) {
                scroll = (ScrollViewExt) scroll;
                ((ScrollViewExt) scroll).setScrollViewListener(this);

                // Arrow visibility depends on measured button positions, so the first check waits
                // for the group's first global layout.
                ViewTreeObserver vto = group.getViewTreeObserver();
                // Adding a listener to an observer that is no longer alive throws, hence the
                // check.
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        @SuppressLint("NewApi")
                        public void onGlobalLayout() {
                            setArrows();

                            // The listener removes itself after one run, and later updates come
                            // from onScrollChanged. API 16 renamed the removal method, so older
                            // devices call the deprecated name.
                            if (android.os.Build.VERSION.SDK_INT < 16)
                                group.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            else
                                group.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }
        }

        boolean interfaceMenuBar = false;

        // getInterfaces lists only interfaces declared directly by the activity's own class, not
        // those inherited from a superclass, so those activities get no extra buttons.
        Class[] interfaces = activity.getClass().getInterfaces();
        for (Class c : interfaces) {
            if (c.equals(MenuBar.class))
                interfaceMenuBar = true;
        }

        // Button order follows the profile list. A code with no matching block adds no built-in
        // button, but it still reaches the activity's getMenuBarButton below.
        for (String cd : Profile.menuBarItems()) {

            Button button;
            // equalsIgnoreCase lets "Search" and "SEARCH" match as well.
            if (cd.equalsIgnoreCase("search") && Profile.isModActive(Module.SEARCH)) {
                button = createButton(group, R.drawable.ic_search, R.string.bt_search, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onSearchRequested();
                    }
                });
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("barcode") && Profile.isModActive(Module.BARCODE)) {
                button = createButton(group, R.drawable.ic_barcode, R.string.bt_barcode, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The scan is started on the host activity and limited to BOOK_CODE_TYPES.
                        ScanIntent integrator = new ScanIntent(activity);
                        integrator.initiateScan(ScanIntent.BOOK_CODE_TYPES);
                    }
                });
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("edicola") && Profile.isModActive(Module.EDICOLA)) {
                button = createButton(group, R.drawable.edicola, R.string.edicola, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With stored credentials, the task runs with this fragment as its
                        // DataHandler. Otherwise this tap only starts the login and no task runs.
                        if (Credentials.hold()) {
                            EdicolaHandler task = new EdicolaHandler(FMenuBar.this, getActivity());
                            task.execute();
                        } else {
                            Credentials.doLogin(getActivity());
                        }
                    }
                });
                group.addView(button);
            }
            // The two favorites blocks exclude each other through getBibMultiLogin: single login
            // checks the local list, multi login goes straight to ABiblioMultiple.
            if (cd.equalsIgnoreCase("favorites") && !Profile.getBibMultiLogin()) {
                button = createButton(group, R.drawable.ic_star, R.string.bt_favorites, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at click time, so if the mode changed after the bar was
                        // built, the click opens ABiblioMultiple instead.
                        if (!Profile.getBibMultiLogin()) {
                            ListHelper helper = new ListHelper(activity);
                            try {
                                // An empty list shows an alert instead of opening an empty
                                // favorites screen.
                                if (helper.getList().size() > 0) {
                                    Intent intent = new Intent(activity, AFavorites.class);
                                    startActivity(intent);
                                } else {
                                    Talk.alert(activity, R.string.lsNoResults);
                                }
                            } finally {
                                // Runs in finally so the helper is closed even when getList
                                // throws.
                                helper.close();
                            }
                        } else {
                            Intent intent = new Intent(getActivity(), ABiblioMultiple.class);
                            startActivity(intent);
                        }
                    }
                });
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("favorites") && Profile.getBibMultiLogin()) {
                button = createButton(group, R.drawable.ic_star, R.string.bt_favorites, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ABiblioMultiple.class);
                        startActivity(intent);
                    }
                });
                group.addView(button);
            }

            if (cd.equalsIgnoreCase("appesterna") && Profile.isModActive(Module.APPESTERNA)) {
                button = createButton(group, R.drawable.ic_appesterna, R.string.bt_appesterna, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(Profile.getAppEsterna());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=" + Profile.getAppEsterna()));
                            startActivity(intent);
                        }
                    }
                });
                group.addView(button);
            }

            if (cd.equalsIgnoreCase("news") && Profile.isModActive(Module.NEWS)) {
                button = createButton(group, R.drawable.ic_rss, R.string.bt_news, new SimpleCall(ANewsList.class));
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("comunicazioni") && Profile.isModActive(Module.COMUNICAZIONI)) {
                button = createButton(group, R.drawable.ic_comunic, R.string.bt_comunicazioni, new SimpleCall(AComunicazioni.class));
                group.addView(button);
            }
            // The location entries have no module gate; only their presence in the profile list
            // decides.
            if (cd.equalsIgnoreCase("locations")) {
                button = createButton(group, R.drawable.ic_book, R.string.bt_locations, new SimpleCall(ALocList.class));
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("locationsystems")) {
                button = createButton(group, R.drawable.ic_book, R.string.bt_locations, new SimpleCall(ALocListExpandable.class));
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("locationsmaps")) {
                button = createButton(group, R.drawable.ic_world, R.string.bt_locations, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ALocMapViewAll2.class);
                        startActivity(intent);
                    }
                });
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("settings")) {
                button = createButton(group, R.drawable.ic_preferences, R.string.bt_settings, new SimpleCall(APreferences.class));
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("topics")) {
            }
            if (cd.equalsIgnoreCase("userpanel")) {
                button = createButton(group, R.drawable.ic_user, R.string.bt_userpanel, new SimpleCall(AUserPanel.class));
                group.addView(button);
            }
            if (cd.equalsIgnoreCase("chiedi")) {
                button = createButton(group, R.drawable.ic_ask, R.string.bt_chiedi, new SimpleCall(AChiediBibliotecario.class));
                group.addView(button);
            }

            // The activity may add one extra button for any code, including codes already handled
            // above. It goes after the built-in one, and null means no extra button.
            if (interfaceMenuBar) {
                button = ((MenuBar) activity).getMenuBarButton(cd, inflater);
                if (button != null)
                    group.addView(button);
            }
        }
    }

    /**
     * Inflates with group as parent so layout params apply, but does not attach; the caller adds
     * the button. iconId is placed above the text as the top compound drawable.
     */
    private Button createButton(ViewGroup group, int iconId, int textId, View.OnClickListener l) {
        Button button = (Button) inflater.inflate(R.layout.menubar_item, group, false);
        button.setOnClickListener(l);
        button.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        button.setText(textId);
        return button;
    }

    /**
     * Starts the given activity class with an empty intent, using the activity current at click
     * time as context.
     */
    private class SimpleCall implements OnClickListener {
        Class<? extends Activity> clazz;

        SimpleCall(Class<? extends Activity> clazz) {
            this.clazz = clazz;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), clazz);
            startActivity(intent);
        }
    }

    // ------------------------------------------------------------------------------------
    // Edicola
    // ------------------------------------------------------------------------------------
    @Override
    public void receive(JSONObject json) {
        // nulla
    }

    /**
     * Edicola task failures are ignored as well, so no message is shown.
     */
    @Override
    public void cancel(Exception e) {
        // nulla
    }

    // ------------------------------------------------------------------------------------
    // Scroller Cinghie
    // ------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    private boolean isViewVisible(View view) {
        // A view counts as visible only if it lies wholly inside the scroll view's drawing rect,
        // which is shifted by the scroll offset. For example, with scroll x 100 and width 300 the
        // bounds are 100..400; a button at x 350 with width 80 ends at 430, so it is not visible.
        // Without a ScrollViewExt the rect stays all zero, so any view with positive width counts
        // as not visible.
        Rect scrollBounds = new Rect();
        View scroll = getView().findViewById(R.id.scrollView);
        if (scroll != null) {
            if (scroll instanceof ScrollViewExt) {
                ((ScrollViewExt) scroll).getDrawingRect(scrollBounds);
            }
        }
        float left;
        // getX, which adds translation to the left edge, exists only from API 11; older devices
        // use the untranslated left.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            left = view.getLeft();
        } else {
            left = view.getX();
        }
        float right = left + view.getWidth();

        return scrollBounds.left <= left && scrollBounds.right >= right;
    }

    /**
     * The left arrow shows when the first button is cut off, and the right arrow when the last one
     * is. Both are hidden when every button fits.
     */
    private void setArrows() {
        final ImageView leftarrow = (ImageView) getView().findViewById(R.id.leftarrow);
        final ImageView rightarrow = (ImageView) getView().findViewById(R.id.rightarrow);
        final ViewGroup group = (ViewGroup) getView().findViewById(R.id.menubar);

        // With no buttons there is nothing to scroll to, so both arrows stay hidden.
        if (group.getChildCount() == 0) {
            leftarrow.setVisibility(View.GONE);
            rightarrow.setVisibility(View.GONE);
            return;
        }
        if (isViewVisible(group.getChildAt(0))) {
            leftarrow.setVisibility(View.GONE);
        } else {
            leftarrow.setVisibility(View.VISIBLE);
        }
        if (isViewVisible(group.getChildAt(group.getChildCount() - 1))) {
            rightarrow.setVisibility(View.GONE);
        } else {
            rightarrow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        // Recomputed on every scroll event so the arrows follow the current position.
        setArrows();
    }
}
