/*
 * Drives the parent's shop screen end to end: sign in, open it from the side menu, check the
 * category list, tap the sixth category, then change one item's quantity and read the cart total.
 * Each check waits on the list it reads first, because rows appear only after loading.
 */
package com.zennolix.eShop;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import org.junit.Test;

import testutil.AppTest;

/** The school shop, from a parent's side menu: categories, then a category's items and the cart total. */
public class EShopTest extends AppTest {

    @Test
    public void shopperFillsACart() {
        HomeScreen home = signIn("dps01", "parent", "parent123");
        clickSideMenu(home, "e-Shop");
        UDTeShopActivity shop = next(home, UDTeShopActivity.class);
        RecyclerView categories = shop.findViewById(R.id.rvCategories);
        waitFor("categories", () -> categories.getChildCount() == 6);
        assertEquals("Sport Items", text(categories.getChildAt(5), R.id.tvName));

        categories.getChildAt(5).performClick();
        RecyclerView items = shop.findViewById(R.id.rvItems);
        waitFor("items", () -> items.getChildCount() > 0);
        assertEquals("Sport Items", ((Toolbar) shop.findViewById(R.id.toolbar)).getTitle().toString());
        // The adapter count is checked rather than the child count, since a RecyclerView's
        // children cover only the rows laid out on screen.
        assertEquals(6, items.getAdapter().getItemCount());
        View football = items.getChildAt(0);
        assertEquals("FootBall", text(football, R.id.tvName));
        football.findViewById(R.id.ivAdd).performClick();
        football.findViewById(R.id.ivAdd).performClick();
        // Two adds and one remove leave a quantity of 1, and with that single item the total reads
        // 220 after the currency sign.
        football.findViewById(R.id.ivRemove).performClick();
        assertEquals("1", text(football, R.id.tvQuantity));
        assertEquals("Total : " + shop.getString(R.string.rs) + "220", text(shop.getWindow().getDecorView(), R.id.tvTotal));
    }
}
