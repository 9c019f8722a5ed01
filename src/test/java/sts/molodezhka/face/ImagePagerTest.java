/*
 * Opens the heroes list and taps the first hero. It then compares the fill colour of each
 * page-indicator dot with the colours of the current and normal indicator drawables, first on page
 * 0 and again after moving to page 2.
 */
package sts.molodezhka.face;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;
import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.heroes.HeroesFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePagerTest {

    /** J12: the hero's image pager marks the shown page's dot as the current one, the others as normal. */
    @Test
    public void shownPageHasTheCurrentDot() throws Exception {
        App.servers();
        App.network(true, true);
        // Creates the Volley instance before any screen requests data.
        MolodezhkaVolley.getInstance(MolodezhkaApplication.context);
        MainActivity main = App.main(HeroesFragment.class);
        ListView list = (ListView) main.findViewById(R.id.listView);
        App.until("the heroes", () -> list.getCount() > 0 && list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The pager may not exist yet, so the wait checks for null first and then waits for all
        // three pages.
        App.until("the hero's pager", () -> main.findViewById(R.id.pager) != null
                && ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount() == 3);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ViewGroup dots = (ViewGroup) main.findViewById(R.id.stateContainer);
        int current = colour(main.getResources().getDrawable(R.drawable.image_pager_indicator_current));
        // Both colours are read from the app's own drawables rather than written as numbers, so a
        // resource change does not break the test.
        int normal = colour(main.getResources().getDrawable(R.drawable.image_pager_indicator_normal));
        assertEquals(current, dot(dots, 0));
        assertEquals(normal, dot(dots, 1));
        pager.setCurrentItem(2);
        // The idle lets the pager's page change reach the indicator before the dots are read.
        App.idleFor(300);
        assertEquals(normal, dot(dots, 0));
        assertEquals(current, dot(dots, 2));
    }

    private static int dot(ViewGroup dots, int i) {
        // Dot i is child i of the state container; its ImageButton holds the drawable.
        return colour(((ImageButton) dots.getChildAt(i).findViewById(R.id.imageButtonIndicator)).getDrawable());
    }

    private static int colour(Drawable d) {
        // Works only for shape drawables; the colour is the state list's default, whatever the
        // view's state.
        return ((GradientDrawable) d).getColor().getDefaultColor();
    }
}
