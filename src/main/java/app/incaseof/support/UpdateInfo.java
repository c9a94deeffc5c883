package app.incaseof.support;

import java.io.Serializable;

/**
 * Only description defaults to "" while the other fields stay null until set, and all fields are
 * Strings so the object serializes directly. One playbook to download or authenticate: description
 * holds the import result; refGuid, refPass and sequence are the row's REFGUID, REFPASS and SEQUENCE.
 */
public class UpdateInfo implements Serializable {
  public String authType;
  public String description = "";
  public String pubTitle;
  public String pubGuid;
  
  public String getDescription() {
    return description;
  }

  public void setAuthType(String authType) {
    this.authType = authType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setPubGuid(String pubGuid) {
    this.pubGuid = pubGuid;
  }

  public void setPubTitle(String pubTitle) {
    this.pubTitle = pubTitle;
  }
  public String publishedDate;
  public String password;
  public String installedDate;
  public String link;
  public String refGuid;
  public String refPass;
  public String sequence;
}
