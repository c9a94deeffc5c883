/*
 * Holds the alert data for chat, checklist and poll screens in static lists, so every instance and
 * any other class share the same state. The constructor ignores its context. Chat and checklist
 * items are each spread across eight parallel lists that the add methods fill in step and the
 * clear methods empty in step, so index i in every list describes one item. The update methods
 * turn the stored items into the static counters that MenuListAdapter reads for its badges.
 * refreshCounts therefore has to run after the lists change for the badges to follow.
 */
package app.incaseof.support;

import android.content.Context;

import java.util.ArrayList;

public class AlertCache {
  
  // for chat
  public static ArrayList chatTitles = new ArrayList();
  public static ArrayList chatSubtitles = new ArrayList();
  public static ArrayList chatDates = new ArrayList();
  public static ArrayList chatStatuses = new ArrayList();
  public static ArrayList chatNotes = new ArrayList();
  public static ArrayList chatLabels = new ArrayList();
  public static ArrayList chatIcons = new ArrayList();
  public static ArrayList chatCounts = new ArrayList();
  
  // for checklist
  public static ArrayList checklistTitles = new ArrayList();
  public static ArrayList checklistSubtitles = new ArrayList();
  public static ArrayList checklistDates = new ArrayList();
  public static ArrayList checklistStatuses = new ArrayList();
  public static ArrayList checklistNotes = new ArrayList();
  public static ArrayList checklistLabels = new ArrayList();
  public static ArrayList checklistIcons = new ArrayList();
  public static ArrayList checklistCounts = new ArrayList();
  
  // for polls
  public static ArrayList pollTitles = new ArrayList();
  public static ArrayList pollOptions = new ArrayList();

  public static int chatUnreadCount = 0;
  public static int checklistUnreadCount = 0;
  public static int pollsUnansweredCount = 0;
  
  public AlertCache(Context context) {
  }

  // some helper functions
  public static int sumValues (ArrayList<Integer> values) {
    // Adds the boxed values in order, and an empty list gives 0. A null element throws
    // NullPointerException when unboxed. Example: counts 3, 0 and 5 give 8.
    int total = 0;
    for (int i: values)
    {
      total = total+ i;
    }
    return total;
  }
  
  public void clearChatLists () {
    chatTitles.clear();
    chatSubtitles.clear();
    chatDates.clear();
    chatStatuses.clear();
    chatNotes.clear();
    chatLabels.clear();
    chatIcons.clear();
    chatCounts.clear();
  }
  
  public void clearPollLists () {
    pollTitles.clear();
    pollOptions.clear();
  }
  
  public void clearChecklistLists () {
    checklistTitles.clear();
    checklistSubtitles.clear();
    checklistDates.clear();
    checklistStatuses.clear();
    checklistNotes.clear();
    checklistLabels.clear();
    checklistIcons.clear();
    checklistCounts.clear();
  }

  /**
   * Each call appends one entry to all eight chat lists, keeping them the same length. chatCount
   * is boxed to Integer, which sumValues relies on when the chat total is computed.
   */
  public void addChatItem(String title, String subtitle, String date, String divisionStatus, 
        String notes, String iconlabel, String iconBase64, int chatCount) {
    chatTitles.add(title);
    chatSubtitles.add(subtitle);
    chatDates.add(date);
    chatStatuses.add(divisionStatus);
    chatNotes.add(notes);
    chatLabels.add(iconlabel);
    chatIcons.add(iconBase64);
    chatCounts.add(chatCount);
  }
  
  public void addPollItem(String title, String options) {
    pollTitles.add(title);
    pollOptions.add(options);
  }
  
  public void addChecklistItem(String title, String subtitle, String date, String divisionStatus, 
      String notes, String iconlabel, String iconBase64, int checklistCount) {
  checklistTitles.add(title);
  checklistSubtitles.add(subtitle);
  checklistDates.add(date);
  checklistStatuses.add(divisionStatus);
  checklistNotes.add(notes);
  checklistLabels.add(iconlabel);
  checklistIcons.add(iconBase64);
  checklistCounts.add(checklistCount);
}
  
  public int updateChatUnreadCount () {
    chatUnreadCount = 0;
    // The chat counter becomes the sum of each item's own count, not the number of items: two
    // chats with 4 and 2 unread give 6.
    chatUnreadCount = sumValues(chatCounts);
    return chatUnreadCount;
  }
  
  public int updatePollsUnansweredCount () {
    pollsUnansweredCount = 0;
    
    // Polls carry no per-item count, so each stored poll title counts as one unanswered poll, and
    // an empty list leaves 0.
    if (!pollTitles.isEmpty()) {
      pollsUnansweredCount = pollTitles.size();
    }
    
    return pollsUnansweredCount;
  }

  public int updateChecklistUnreadCount () {
    checklistUnreadCount = 0;
    checklistUnreadCount = sumValues(checklistCounts);
    return checklistUnreadCount;
  }

  /**
   * The three updates write separate counters, so their order does not matter.
   */
  public void refreshCounts () {
    updateChatUnreadCount();
    updateChecklistUnreadCount();
    updatePollsUnansweredCount();
  }
  
  public void ensureLists () {
    // Only each group's title list is tested, so a group is rebuilt only when its title list is
    // null. The rebuild replaces every list of that group at once to keep them aligned.
    if (chatTitles==null) {
      chatTitles = new ArrayList();
      chatSubtitles = new ArrayList();
      chatDates = new ArrayList();
      chatStatuses = new ArrayList();
      chatNotes = new ArrayList();
      chatLabels = new ArrayList();
      chatIcons = new ArrayList();
      chatCounts = new ArrayList();
    }
    if (checklistTitles==null) {
      checklistTitles = new ArrayList();
      checklistSubtitles = new ArrayList();
      checklistDates = new ArrayList();
      checklistStatuses = new ArrayList();
      checklistNotes = new ArrayList();
      checklistLabels = new ArrayList();
      checklistIcons = new ArrayList();
      checklistCounts = new ArrayList();
    }
    if (pollTitles==null) {
      pollTitles = new ArrayList();
      pollOptions = new ArrayList();
    }
  }
}
