/*
 * Pairs a sender name with message text for one chat row.
 */
package ayush.groupchat;

public class MessageModel {
    String username,message;

    public MessageModel(String username, String message) {
        this.username = username;
        this.message = message;
    }
}
