package app.ui.layout;

import app.article.ArticleLoadListener;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements ArticleLoadListener {
    public static final int DEFAULT_MODE = 0;

    /**
     * Calls the super constructor with a null context and null attributes.
     */
    protected BaseConstraintLayout() {
        super(null, null);
    }
}
