/*
 * Data holder for one projection card. It is built through create, which copies every argument
 * except category onto a new card when category is 1 to 6.
 */
package app.torvebex.ui;

import java.util.Arrays;
import java.util.List;

public final class ProjectionCard {

    public int id;
    public String title;
    public String imageRes;
    public String description;
    public String hint;
    public String detail;
    /**
     * A raw List of prompt strings. create fills it with Arrays.asList, which gives a fixed-size
     * list backed by the varargs array.
     */
    public List prompts;

    public static ProjectionCard create(int id, String title, int category, String imageRes, String description, String hint, String detail, String... prompts) {
        ProjectionCard card = new ProjectionCard();
        card.id = id;
        card.title = title;
        switch (category) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                card.imageRes = imageRes;
                card.description = description;
                card.hint = hint;
                card.detail = detail;
                card.prompts = Arrays.asList(prompts);
                return card;
            default:
                // Any other category throws, because throw null raises a NullPointerException.
                throw null;
        }
    }
}
