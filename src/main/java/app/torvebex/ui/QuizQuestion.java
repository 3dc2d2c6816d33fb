/*
 * Holds a question's text, its options array and its correctIndex in final fields. The quiz skips
 * coloring when correctIndex is negative.
 */
package app.torvebex.ui;

public final class QuizQuestion {

    public final int correctIndex;
    public final String[] options;
    public final String text;

    public QuizQuestion(String text, String[] options, int correctIndex) {
        this.text = text;
        this.options = options;
        this.correctIndex = correctIndex;
    }
}
