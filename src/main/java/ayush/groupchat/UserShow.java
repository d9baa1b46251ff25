/*
 * Lists every name stored under the Firebase "users" node, one user_card row each. onCreate
 * registers the users listener through userData and sets an adapter that starts with no rows. Each
 * data change rebuilds the user array and the count c. It then reloads the layout with a new
 * RecyclerView and adapter that read them. onDestroy detaches the listener kept in userListener.
 */
package ayush.groupchat;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class UserShow extends AppCompatActivity implements ValueEventListener {

    DatabaseReference messagesdb;
    DatabaseReference usersdb;
    TextView tvCount;
    String count,text;
    /**
     * Filled from the latest users snapshot; RvAdapter reads it up to index c - 1.
     */
    UserModel[] user;
    public static final String DEFAULT ="NA";
    String username;

    /**
     * Row count reported by the adapter; it is zero until the first snapshot arrives.
     */
    int c;
    /** The listener that userData adds; removed in onDestroy. */
    private ValueEventListener userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_show);

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        messagesdb = db.getReference("messages");
        usersdb = db.getReference("users");

        // The listener is added before the adapter exists; until the first snapshot c is 0, so the
        // adapter set below shows no rows.
        userData();

        RecyclerView rvUser = (RecyclerView)findViewById(R.id.rvUser);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvUser.setLayoutManager(manager);
        RvAdapter adapter = new RvAdapter();
        rvUser.setAdapter(adapter);


    }

    public void userData(){
        // Gets the whole "users" node at the start and after every change; for example, two
        // children give c = 2 and two UserModel entries in child order.
        usersdb.addValueEventListener(userListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long count = dataSnapshot.getChildrenCount();
                c = (int) count;

                user = new UserModel[c];

                int i = 0;

                // With no users, the array and c are emptied but the layout is not reloaded.
                if (count > 0) {
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        // Only the Username field is read; entries pushed from MainActivity's
                        // prompt have just that field.
                        String username = snapshot.child("Username").getValue(String.class);

                        user[i] = new UserModel(username);
                        i++;
                    }
                    // Reloading the layout creates a new RecyclerView and adapter each time, so
                    // the list redraws from the top with the new c.
                    setContentView(R.layout.activity_user_show);
                    RecyclerView rvUser = (RecyclerView)findViewById(R.id.rvUser);
                    LinearLayoutManager manager = new LinearLayoutManager(UserShow.this);
                    rvUser.setLayoutManager(manager);
                    RvAdapter adapter = new RvAdapter();
                    rvUser.setAdapter(adapter);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Forwards to the activity's onCancelled, which shows the error text.
                UserShow.this.onCancelled(databaseError);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // userListener is assigned in onCreate through userData, so it is set by the time this
        // runs.
        usersdb.removeEventListener(userListener);
    }


    /**
     * Never registered. Only the anonymous listener in userData receives data.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        if(databaseError !=null){
            Toast.makeText(this,"there was an error"+databaseError.getMessage(),Toast.LENGTH_SHORT).show();
        }
    }

    class RvAdapter extends RecyclerView.Adapter<UserShow.Holder>
    {

        @Override
        public UserShow.Holder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.user_card,parent,false);
            UserShow.Holder holder = new UserShow.Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(UserShow.Holder holder, int i) {
            // i ranges below c, which matches the array length set in onDataChange.
            String name = user[i].name;
            holder.tvUserName.setText(name);


        }

        @Override
        public int getItemCount() {
            return c;
        }

    }

    /**
     * Caches the name view of one user_card row.
     */
    class Holder extends RecyclerView.ViewHolder{
        TextView tvUserName;

        public Holder(View itemView) {
            super(itemView);
            tvUserName = (TextView)itemView.findViewById(R.id.tvUserName);
        }
    }
}
