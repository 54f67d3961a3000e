/*
 * Stands for the code that the data-binding compiler would generate for the layout
 * toolbar_user_access (included by activity_edit_user): its views.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.TextView;

import com.pelrorio.superapp.R;

/**
 * Holds the toolbar's views, found by id once; PlainBinding binds nothing, so callers set any text
 * or listener. Only toolbarTitleTv is typed as TextView, the rest as plain View.
 */
public class ToolbarUserAccessBinding extends PlainBinding {
    public final View imageBack;
    public final TextView toolbarTitleTv;
    public final View searchIv;
    public final View plusIv;
    public final View imageXSell;
    public final View imageShare;
    public final View ivDelete;

    /**
     * root is the include's own view, as ActivityEditUserBinding passes it, so lookups search the
     * toolbar only.
     */
    public ToolbarUserAccessBinding(Object component, View root) {
        super(component, root);
        imageBack = root.findViewById(R.id.imageBack);
        toolbarTitleTv = root.findViewById(R.id.toolbarTitleTv);
        searchIv = root.findViewById(R.id.searchIv);
        plusIv = root.findViewById(R.id.plusIv);
        imageXSell = root.findViewById(R.id.imageXSell);
        imageShare = root.findViewById(R.id.imageShare);
        ivDelete = root.findViewById(R.id.ivDelete);
    }
}
