/*
 * Steps the onboarding pager on the sign-in screen through its three pages and compares the texts
 * of the page in view with each expected title and body.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnboardingTest extends AppTestCase {

    /** The texts of the onboarding page that the pager shows now. */
    static String shownPage(SigninActivity signin) {
        for (Fragment fragment : signin.getSupportFragmentManager().getFragments()) {
            // Each page is an OnboardingActivityFragment, and only the page the pager shows has a
            // true user-visible hint, so the first match is the shown page; null means no page is
            // shown.
            if (fragment instanceof OnboardingActivityFragment && fragment.getUserVisibleHint()) {
                return texts(fragment.getView());
            }
        }
        return null;
    }

    @Test
    public void theThreePagesShowOneAfterAnother() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SigninActivity signin = next(main, SigninActivity.class);
        ViewPager pager = (ViewPager) signin.findViewById(R.id.onboarding_pager);
        // The adapter must hold exactly three pages, the ones stepped through below by index 0, 1
        // and 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Welcome to Garrovel|Start a session and let anyone write to you without showing who they are.",
                shownPage(signin));

        pager.setCurrentItem(1);
        assertEquals("Join live sessions|See who is live now and send them a message under a colour name.",
                shownPage(signin));

        pager.setCurrentItem(2);
        assertEquals("Keep what matters|Finished conversations are kept in your archive.", shownPage(signin));
    }
}
