/*
 * Robolectric tests for the library's title bar, load-status pages and AppManager stack, driven
 * through Screen, a small LoadStatusActivity subclass. Screen records the view that triggered a
 * reload and the menu item clicked. A one-slot array records which click listener fired, so each
 * test can check that callbacks reach the right place. visiblePage and hasText inspect the
 * LoadingLayout's children, and visiblePage asserts that exactly one page is visible at a time.
 */
package com.obradex.pie.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obradex.pie.R;
import com.obradex.pie.view.start.MyApplication;
import com.sn.library.app.AppManager;
import com.sn.library.view.loading.LoadingLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The library's title bar and load status pages, through a small screen built on
 * LoadStatusActivity as the app's screens are.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadStatusLibTest {

    /**
     * Test-only screen; its content is the one-button layout, so it is easy to find. The app has
     * no menu resource, so its menu is a framework one.
     */
    public static class Screen extends LoadStatusActivity {
        /**
         * Set by onReloadClicked to the view that was clicked, so a test can check it was the
         * error page's reload button.
         */
        View reloadedBy;
        /**
         * The last item passed to callbackOnMenuAction.
         */
        MenuItem menuClicked;

        @Override
        protected int getMenuLayoutId() {
            // Looks up a menu resource by name in the framework's android package. getIdentifier
            // returns 0 when no such resource exists, and the test then asserts that the menu is
            // not empty.
            return getResources().getIdentifier("webview_find", "menu", "android");
        }

        @Override
        protected boolean callbackOnMenuAction(MenuItem item) {
            menuClicked = item;
            // Returning true reports the item as handled, which the test sees as
            // performIdentifierAction's result.
            return true;
        }

        @Override
        public int getContentViewid() {
            return R.layout.btn_text_actionbar;
        }

        @Override
        protected void onReloadClicked(View v) {
            reloadedBy = v;
        }
    }

    /**
     * One slot holding the listener that fired last. Each recorder writes itself into it, so
     * assertSame tells which button was clicked.
     */
    private final View.OnClickListener[] clicked = new View.OnClickListener[1];

    private View.OnClickListener recorder() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked[0] = this;
            }
        };
    }

    @Test
    public void titleBarShowsTitleBackAndRightButtons() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        TextView center = (TextView) screen.findViewById(R.id.text_title_center);
        TextView left = (TextView) screen.findViewById(R.id.text_title_left);
        LinearLayout bar = (LinearLayout) screen.findViewById(R.id.right_bar_layout);
        // Nothing shows until asked for; the status bar takes the theme colour on resume.
        assertEquals(View.GONE, center.getVisibility());
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // The status bar colour is checked after setup(), which has already resumed the screen.
        assertEquals(screen.getResources().getColor(R.color.theme_color), screen.getWindow().getStatusBarColor());

        screen.setTitle("本地记录");
        screen.showBack();
        assertEquals(View.VISIBLE, center.getVisibility());
        assertEquals("本地记录", center.getText().toString());
        assertEquals(View.VISIBLE, left.getVisibility());
        assertNotNull(left.getCompoundDrawables()[0]);

        View.OnClickListener text = recorder();
        View.OnClickListener image = recorder();
        screen.showQuicklyButton("上传", text);
        screen.addButton(R.mipmap.ic_play_btn, image);
        // An empty-text button is added too, yet the test expects the bar to end with two
        // children, so this call adds no view.
        screen.addButton("", text);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2, bar.getChildCount());
        Button first = (Button) screen.getRightButtonByIndex(0);
        assertEquals("上传", first.getText().toString());
        assertTrue(screen.getRightButtonByIndex(1) instanceof ImageView);
        // An index past the last button yields null rather than an exception.
        assertNull(screen.getRightButtonByIndex(2));
        first.performClick();
        assertSame(text, clicked[0]);
        screen.getRightButtonByIndex(1).performClick();
        assertSame(image, clicked[0]);

        // The menu from getMenuLayoutId is on the toolbar and its clicks reach callbackOnMenuAction.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.size() > 0);
        MenuItem item = menu.getItem(0);
        // performIdentifierAction goes through the toolbar's menu callback, so true here comes
        // from callbackOnMenuAction.
        assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
        assertSame(item, screen.menuClicked);

        // The back icon runs onBackPressed, which closes the screen.
        left.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadStatusSwitchesPagesAndReloadCallsBack() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        LoadingLayout loading = (LoadingLayout) screen.findViewById(R.id.commonLoadingLayout);
        ViewGroup holder = (ViewGroup) loading.getChildAt(0);
        // Child 0 of the loading layout holds the screen's content, and the content's first child
        // is the layout's button.
        assertTrue(holder.getChildAt(0) instanceof Button);
        assertSame(holder, visiblePage(loading));

        screen.showError();
        ViewGroup error = visiblePage(loading);
        assertNotSame(holder, error);
        // The reload button is taken as the error page's last child.
        Button reload = (Button) error.getChildAt(error.getChildCount() - 1);
        reload.performClick();
        assertSame(reload, screen.reloadedBy);

        screen.showEmpty();
        ViewGroup empty = visiblePage(loading);
        assertNotSame(error, empty);
        assertTrue(hasText(empty, "暂无数据"));

        screen.showNoNetwork();
        ViewGroup noNetwork = visiblePage(loading);
        assertNotSame(error, noNetwork);
        assertNotSame(empty, noNetwork);

        screen.showLoading();
        ViewGroup page = visiblePage(loading);
        assertTrue(hasText(page, "加载中···"));

        // Pages are made once and reused.
        screen.showError();
        // The same error page object comes back, so pages are built once and reused.
        assertSame(error, visiblePage(loading));
        screen.showSuccess();
        assertSame(holder, visiblePage(loading));
    }

    @Test
    public void appManagerFindsAndFinishesStartedScreens() {
        AppManager manager = AppManager.getInstance();
        // The stack is static, so it is emptied before the lookups below.
        manager.finishAllActivity();
        ActivityController<Screen> first = Robolectric.buildActivity(Screen.class).setup();
        Screen second = Robolectric.buildActivity(Screen.class).setup().get();
        // getActivity returns the first started Screen. Asking for the base class
        // LoadStatusActivity finds nothing, so the match is on the exact class.
        assertSame(first.get(), manager.getActivity(Screen.class));
        assertNull(manager.getActivity(LoadStatusActivity.class));

        // A destroyed screen stays in the stack until finishAll closes the rest and clears it.
        first.get().finish();
        first.pause().stop().destroy();
        // Finishing and destroying the first screen leaves it in the stack.
        assertSame(first.get(), manager.getActivity(Screen.class));
        // The application's finishAll finishes the second screen and empties the stack.
        MyApplication.getInstance().finishAll();
        assertTrue(second.isFinishing());
        assertNull(manager.getActivity(Screen.class));
    }

    /** The one child of the loading layout that is shown, failing if not exactly one is. */
    private static ViewGroup visiblePage(LoadingLayout loading) {
        ViewGroup shown = null;
        for (int i = 0; i < loading.getChildCount(); i++) {
            if (loading.getChildAt(i).getVisibility() == View.VISIBLE) {
                // A second visible child fails here, because shown was already set.
                assertNull(shown);
                shown = (ViewGroup) loading.getChildAt(i);
            }
        }
        assertNotNull(shown);
        return shown;
    }

    private static boolean hasText(ViewGroup page, String text) {
        // Only direct children are searched, not nested views.
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString()))
                return true;
        }
        return false;
    }
}
