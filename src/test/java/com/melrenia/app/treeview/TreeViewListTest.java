/*
 * Checks the tree list used for notices: two titles are added at level 0 through the builder, and
 * a content node is added under the first at level 1. Clicks on the first row's expand indicator
 * then hide and show that content. The adapter's count follows the nodes the manager shows, so it
 * goes 2, 3, 2, 3.
 */
package com.melrenia.app.treeview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.setting.NotiFaqItemNodeTV;
import com.melrenia.nearbig.setting.SettingNotiFaqAdapter;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TreeViewListTest {

	/** As the notice list builds it: titles at level 0, a fetched content added under its title. */
	@Test
	public void titleIndicatorCollapsesAndExpandsItsContent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TreeStateManager<NotiFaqItemNodeTV> manager = new InMemoryTreeStateManager<NotiFaqItemNodeTV>();
		TreeBuilder<NotiFaqItemNodeTV> treeBuilder = new TreeBuilder<NotiFaqItemNodeTV>(manager);
		TreeViewList treeView = new TreeViewList(activity);
		SettingNotiFaqAdapter adapter = new SettingNotiFaqAdapter(activity, new HashSet<NotiFaqItemNodeTV>(), manager, 2);
		treeView.setAdapter(adapter);
		activity.setContentView(treeView);

		NotiFaqItemNodeTV first = new NotiFaqItemNodeTV(2, "New version", 0L, false, 0, true);
		// Both titles are added at level 0, so they are siblings in that order.
		treeBuilder.sequentiallyAddNextNode(first, 0);
		treeBuilder.sequentiallyAddNextNode(new NotiFaqItemNodeTV(1, "Welcome", 0L, true, 0, false), 0);
		assertEquals(2, adapter.getCount());
		// the content fetched for a tapped title shows at once, right under it
		manager.addAfterChild(first, new NotiFaqItemNodeTV(2, "<b>Details</b>", 0L, true, 1, false), null);
		assertEquals(3, adapter.getCount());
		// Position 1 is the content, directly under the first title.
		assertEquals(1, adapter.getTreeNodeInfo(1).getLevel());

		// Idling and laying out create the row views, so getChildAt(0) exists for the click.
		ShadowLooper.idleMainLooper();
		treeView.layout(0, 0, 480, 800);
		treeView.getChildAt(0).findViewById(R.id.treeview_list_item_image).performClick();
		// Collapsing hides the content, so "Welcome" moves up to position 1.
		assertEquals(2, adapter.getCount());
		assertEquals("Welcome", ((NotiFaqItemNodeTV) adapter.getItem(1)).getTitle());

		// Laying out again rebuilds the rows after the change; the indicator is tagged with the
		// node it toggles.
		treeView.layout(0, 0, 480, 800);
		View indicator = treeView.getChildAt(0).findViewById(R.id.treeview_list_item_image);
		assertEquals(first, indicator.getTag());
		indicator.performClick();
		assertEquals(3, adapter.getCount());
	}
}
