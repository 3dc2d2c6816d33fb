package app.ui.layout;

import android.content.Context;

import app.article.ArticleLoadListener;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ArticleLoadListener {
    public static final int DEFAULT_MODE = 0;

    /**
     * Calls the super constructor with the subclass's context and null attributes.
     */
    protected BaseConstraintLayout(Context context) {
        super(context, null);
    }
}
