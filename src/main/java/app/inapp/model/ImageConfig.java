/*
 * Serializable image settings holding a url, a link and a present flag; url and link have getters
 * and setters, while present has only a setter.
 */
package app.inapp.model;

import java.io.Serializable;

public class ImageConfig implements Serializable {
    public String url;
    public String link;
    public boolean present = false;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }
}
