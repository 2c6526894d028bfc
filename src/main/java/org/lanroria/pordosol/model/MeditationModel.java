/*
 * Holds one meditation's fields as plain getters and setters, except that getQuote and getContent
 * fill missing text by passing this object to the manager's FillMeditation. setManager must
 * therefore run before either of those getters is called on an unfilled model.
 */
package org.lanroria.pordosol.model;

import org.lanroria.pordosol.managers.MeditationManager;

/**
 * One meditation of the week. Title, author and content offset come from the index; quote and
 * content are read from the manager the first time they are asked for.
 */
public class MeditationModel {
    String title;
    String author;
    int contentOffset;
    String quote;
    String content;
    MeditationManager manager;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getContentOffset() {
        return contentOffset;
    }

    public void setContentOffset(int contentOffset) {
        this.contentOffset = contentOffset;
    }

    public String getQuote() {
        // A null field is the only trigger, so a quote that is already set is never read again. If
        // FillMeditation leaves the quote null, every call asks the manager again. With no manager
        // set, this line throws NullPointerException.
        if (quote == null)
            manager.FillMeditation(this);
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getContent() {
        if (content == null)
            manager.FillMeditation(this);
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setManager(MeditationManager manager) {
        this.manager = manager;
    }
}
