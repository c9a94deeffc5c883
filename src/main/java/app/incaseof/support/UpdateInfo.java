package app.incaseof.support;

import java.io.Serializable;

/**
 * Only description defaults to "" while the other fields stay null until set, and all fields are
 * Strings so the object serializes directly.
 */
public class UpdateInfo implements Serializable {
  public String title;
  public String description = "";
  public String version;
  public String token;
  
  public String getDescription() {
    return description;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setVersion(String version) {
    this.version = version;
  }
  public String publishedDate;
  public String kind;
  public String installedDate;
  public String link;
}
