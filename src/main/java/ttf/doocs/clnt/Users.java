/*
 * Keeps one shared table from user name to group IDs and ONC RPC authentication. getInstance
 * creates the single instance lazily under the class lock, and every table method synchronizes on
 * that instance. The first registration of a name wins, and lookups return null for names never
 * registered.
 */
package ttf.doocs.clnt;

import java.util.HashMap;

import org.acplt.oncrpc.OncRpcClientAuth;

public class Users {

  //---------------inner class UserInfo ------------------------
  public class UserInfo {

    public OncRpcClientAuth authent;
    public int[] all_groups;

    public UserInfo(int[] ag, OncRpcClientAuth au) {
      authent = au;
      all_groups = ag;
    }

    public OncRpcClientAuth get_authent() {
      return authent;
    }

    public int[] get_allgrps() {
      return all_groups;
    }
  };

  //------------------------- members ---------------------------
  private final HashMap<String, UserInfo> userTable = new HashMap<>();

  private static Users instance;

  // ------------------------ -- constructor -----------------------------
  private Users() {
  }

  // ----------------------- singleton -----------------------------------
  public synchronized static Users getInstance() {
    if (instance == null) {
      instance = new Users();
    }
    return instance;
  }

  // ------------------------ setUser ------------------------------------
  public synchronized void setUser(String usr, int[] all_grps, OncRpcClientAuth auth) {
    // Later calls for a name already present are ignored, so setUser("a", g2, x) after
    // setUser("a", g1, y) keeps g1 and y.
    if (userTable.containsKey(usr) == false) {
      UserInfo inf = new UserInfo(all_grps, auth);
      userTable.put(usr, inf);
    }
  }

  // --------------------- getUserAuth ---------------------------------
  public synchronized OncRpcClientAuth getUserAuth(String usr) {
    if (userTable.containsKey(usr) == false) {
      return null;
    } else {
      // Returns the stored reference as given to setUser.
      return userTable.get(usr).get_authent();
    }
  }

  // --------------------- getUserAllGrp -------------------------------
  public synchronized int[] getUserAllGrp(String usr) {
    // An unknown user yields null rather than an empty array.
    if (userTable.containsKey(usr) == false) {
      return null;
    } else {
      return userTable.get(usr).get_allgrps();
    }
  }

}
