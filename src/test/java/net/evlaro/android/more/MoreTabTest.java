package net.evlaro.android.more;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.visibleTexts;
import static org.junit.Assert.assertTrue;

/** The More tab (MoreFragment): the signed-in user's header and rows, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    @Test
    public void signedInUserSeesNameReputationAndRows() throws Exception {
        MoreScreens.signIn("alice", "alice123");
        NavigationPage page = MoreScreens.open(4);

        assertTrue(String.valueOf(page.getTopFragment()), page.getTopFragment() instanceof MoreFragment);
        List<String> texts = visibleTexts(page);
        assertTrue(texts.toString(), texts.contains("alice"));
        assertTrue(texts.toString(), texts.contains("(120)"));
        assertTrue(texts.toString(), texts.contains("Favorites"));
        assertTrue(texts.toString(), texts.contains("Log out"));
    }
}
