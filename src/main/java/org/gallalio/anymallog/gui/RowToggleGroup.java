package org.gallalio.anymallog.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import org.gallalio.anymallog.util.OnCheckedChangeListener;

/**
 * RowToggleGroup that provides a layout with centrally grouping checkable views.
 * It is possible to register views of type CheckChangeProvider.
 * This toggle group is specialized on rows, ensuring integrity in 
 * a row-structured layout.
 */
public class RowToggleGroup extends AbstractToggleGroup implements OnCheckedChangeListener
{

    /**
     * Creates a new instance of RowToggleGroup.
     * @param context the view's context
     */
    public RowToggleGroup(final Context context)
    {
        super(context);
    }
    
    /**
     * Creates a new instance of RowToggleGroup.
     * @param context the view's context
     * @param attrs any attributes needed
     */
    public RowToggleGroup(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }


    /**
     * @see org.gallalio.anymallog.util.OnCheckedChangeListener#onCheckedChanged(android.view.View, boolean)
     */
    @Override
    public void onCheckedChanged(final View changedView, final boolean isChecked)
    {
        // only grouping-necessary method.
        super.onCheckedChanged(changedView, isChecked);
    }

    /**
     * @see org.gallalio.anymallog.gui.AbstractToggleGroup#registerView(android.view.View)
     */
    @Override
    public void registerView(final View child)
    {
        // Null views and views that are not CheckChangeProvider are silently ignored.
        if (child != null)
        {
            if (child instanceof CheckChangeProvider)
            {
                final CheckChangeProvider childButton = (CheckChangeProvider) child;
                
                // set onCheckedChangeListener.
                childButton.setOnCheckedChangeListener(this);
            }
        }
    }

    /**
     * @see org.gallalio.anymallog.gui.AbstractToggleGroup#reset()
     */
    @Override
    public void reset()
    {
        // Zero means nothing is checked. The view is looked up before clearCheck, because clearing
        // drops the checked id needed to find it.
        if (this.getCheckedId() != 0)
        {
            final View toggleable = this.findToggledViewById(this.getCheckedId());
            this.clearCheck();
            if (toggleable != null && toggleable instanceof CheckChangeProvider)
            {
                ((CheckChangeProvider) toggleable).setChecked(false);
            }
        }
    }
    
    /**
     * @see org.gallalio.anymallog.gui.AbstractToggleGroup#findToggledViewById(int)
     */
    @Override
    public View findToggledViewById(final int id)
    {
        View foundView = null;

        // Searches only when the group's single child is a ListView; every other layout yields
        // null.
        if (this.getChildCount() == 1)
        {
            final View childView = this.getChildAt(0);
            
            if (childView instanceof ListView)
            {
                final ListView listView = (ListView) childView;
                // direct row search
                for (int index = 0; index < listView.getChildCount(); index++)
                {
                    final View row = listView.getChildAt(index);
                    if (id == row.getId())
                    {
                        foundView = row;
                        break;
                    }
                }
                
                // indirect search within the list's view hierarchy
                if (foundView == null)
                {
                    // Fallback for ids set on views nested inside a row rather than on the row
                    // itself.
                    foundView = listView.findViewById(id);
                }
            }
        }
        
        return foundView;
    }
}
