/*
 * Common base for the app's list rows. Its constructors pass the layout id, optional item id and
 * clickable flag straight to BaseFastItem, and it applies the app's fonts to each newly created
 * row view.
 */
package net.evlaro.android.list;

import android.view.View;

import com.quaderix.fastlibrary.list.BaseFastItem;

import net.evlaro.android.util.SlickFonts;

public abstract class SlickFastItem<Holder> extends BaseFastItem<Holder> {

    public SlickFastItem(int layoutId) {
        super(layoutId);
    }

    public SlickFastItem(int layoutId, int id) {
        super(layoutId, id);
    }

    public SlickFastItem(int layoutId, boolean clickable) {
        super(layoutId, clickable);
    }

    public SlickFastItem(int layoutId, int id, boolean clickable) {
        super(layoutId, id, clickable);
    }

    @Override
    public Object generateViewHolder(View itemView) {
        // Fonts are set before the subclass holder is built from the view.
        SlickFonts.setFont(itemView, -1, false);
        return super.generateViewHolder(itemView);
    }
}
