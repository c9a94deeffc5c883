package app.incaseof.support;

import java.io.Serializable;

/**
 * Only description defaults to "" while the other fields stay null until set, and all fields are
 * Strings so the object serializes directly. One playbook to download or authenticate: token is the
 * PubGUID, title the AuthType, version the PubTitle, kind the plan password, description the import
 * result; refGuid, refPass and sequence are the row's REFGUID, REFPASS and SEQUENCE.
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
  public String refGuid;
  public String refPass;
  public String sequence;
}
