/*
 * Holds one user name for a row in the user list.
 */
package ayush.groupchat;

public class UserModel {

    String name;

    public UserModel(String name) {
        this.name = name;
    }
}
