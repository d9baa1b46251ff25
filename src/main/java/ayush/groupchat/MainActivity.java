/*
 * Shows a group chat backed by Firebase Realtime Database, with messages under "messages" and
 * names under "users". onCreate wires the views and spinner. preferences then reuses the name
 * saved in private preferences or prompts for one, and only once a name is known does messageData
 * attach a listener. That listener rebuilds the message array and the count c on every change, and
 * RvAdapter reads both to draw rows. Send pushes a Message/Username pair that comes back through
 * the same listener, and onDestroy detaches it.
 */
package ayush.groupchat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements ValueEventListener, View.OnClickListener {


    /**
     * References to the "messages" and "users" nodes, set in onCreate before any listener or click
     * can use them.
     */
    DatabaseReference messagesdb;
    DatabaseReference usersdb;

    EditText etMessage;
    Button btnShowUser,btnSend;
    TextView tvCount;

    /**
     * Rows for the adapter, replaced whole on every message change; only indices below c are read.
     */
    MessageModel[] message;
    /**
     * Sentinel returned when no name is stored.
     */
    public static final String DEFAULT ="NA";
    /**
     * Name attached to sent messages; it is set from preferences or the prompt before messageData
     * starts.
     */
    String username;
    private ProgressDialog progress;
    /** The listener that messageData adds; removed in onDestroy. */
    private ValueEventListener messageListener;

    String text;


    /**
     * Row count the adapter reports; it is set together with message so the two stay the same
     * length.
     */
    int c;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FirebaseDatabase db = FirebaseDatabase.getInstance();
        messagesdb = db.getReference("messages");
        usersdb = db.getReference("users");

        etMessage = (EditText)findViewById(R.id.etMessage);
        btnShowUser = (Button)findViewById(R.id.btnShowUser);
        btnSend = (Button)findViewById(R.id.btnSend);

        btnShowUser.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        RecyclerView rvMessage = (RecyclerView)findViewById(R.id.rvMessage);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvMessage.setLayoutManager(manager);
        // The adapter holds no data of its own; it reads message and c from this activity.
        RvAdapter adapter = new RvAdapter();
        rvMessage.setAdapter(adapter);


        // Shown once a name is known and dismissed by the listener's first callback, whether it
        // succeeds or fails.
        progress=new ProgressDialog(this);
        progress.setMessage("Fetching Messages");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);

        // Runs last so the spinner and views already exist when the prompt or messageData uses
        // them.
        preferences();

    }
    private void preferences(){

        // The name is kept in private preferences "My Data" under "name". DEFAULT marks absence,
        // so a stored name of "NA" also brings the prompt back.
        SharedPreferences sharedPreferences = getSharedPreferences("My Data",MODE_PRIVATE);
        String name = sharedPreferences.getString("name",DEFAULT);

        if(name.equals(DEFAULT)){

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Enter Username");
            final EditText input = new EditText(MainActivity.this);

            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);
            // The editor is made now but written only if OK is pressed with a non-empty name.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    text = input.getText().toString();
                    if(!text.isEmpty()){
                        editor.putString("name",text);
                        // commit writes synchronously, so the name is saved before the listener
                        // starts.
                        editor.commit();
                        // Each accepted name adds a new child with a Username field under "users";
                        // these are the entries UserShow lists.
                        usersdb.push().child("Username").setValue(text);
                        username=text;
                        // username is set first so a message sent as soon as the listener starts
                        // carries the name.
                        messageData();
                        progress.show();
                    }
                    else {
                        text=DEFAULT;
                        // An empty name closes the activity without saving anything, so the prompt
                        // returns on the next launch.
                        MainActivity.this.finish();
                    }

                }
            });
            // Back or a tap outside the prompt closes the activity too, as an empty name does.
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    MainActivity.this.finish();
                }
            });
            alert.show();

        }
        else {


            // When a name is already saved there is no prompt and no new "users" entry; the name
            // is shown briefly in a toast.
            progress.show();
            username =name;
            messageData();
            Toast.makeText(this,username,Toast.LENGTH_SHORT).show();
        }
    }


    public void messageData(){
        // The listener is kept in messageListener so onDestroy can detach it. It receives the
        // whole "messages" node once at the start and again after each change.
        messagesdb.addValueEventListener(messageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long count = dataSnapshot.getChildrenCount();
                c=(int)count;

                // Trace: three children give c = 3 and a fresh array of three, filled in the
                // snapshot's child order with each child's Username and Message values.
                message = new MessageModel[c];


                int i =0;
                // With zero messages the list is not refreshed; the spinner is dismissed either way.
                if(count>0){
                    for(DataSnapshot snapShot : dataSnapshot.getChildren()){
                        String username=snapShot.child("Username").getValue(String.class);
                        String msg = snapShot.child("Message").getValue(String.class);

                        message[i]= new MessageModel(username,msg);
                        i++;
                    }
                    // The adapter reads the new array; the layout stays, so a draft in etMessage
                    // and the scroll position are kept.
                    RecyclerView rvMessage = (RecyclerView)findViewById(R.id.rvMessage);
                    rvMessage.getAdapter().notifyDataSetChanged();
                }
                progress.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progress.dismiss();
                // Delegates to the activity's onCancelled, which shows the error text.
                MainActivity.this.onCancelled(databaseError);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // messageListener stays null when the prompt ended without a name, since messageData then
        // never ran.
        if(messageListener!=null){
            messagesdb.removeEventListener(messageListener);
        }
    }


    /**
     * Required by the ValueEventListener interface; the activity itself is never added as a
     * listener, so this is not called.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnShowUser:{
                startActivity(new Intent(this,UserShow.class));
            }
            break;
            case R.id.btnSend:{

                // Empty text sends nothing, but the field is cleared either way.
                String msg = etMessage.getText().toString();
                if(!msg.isEmpty()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("Message", msg);
                    map.put("Username", username);
                    // push creates a new unique key under "messages"; the message reaches the list
                    // through the listener rather than being added here.
                    messagesdb.push().setValue(map);
                }
                etMessage.setText("");

            }
        }
    }


    class RvAdapter extends RecyclerView.Adapter<MainActivity.Holder>
    {


        @Override
        public MainActivity.Holder onCreateViewHolder(ViewGroup parent, int i) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.message_card,parent,false);
            MainActivity.Holder holder = new MainActivity.Holder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MainActivity.Holder holder, int i) {
            // i stays below c, which was set alongside message, so the index stays inside the
            // array.
            String userName = message[i].username;
            String msg = message[i].message;

            holder.tvUserName.setText(userName);
            holder.tvMessage.setText(msg);



        }

        @Override
        public int getItemCount() {
            // Uses c rather than message.length; both are set together in onDataChange.
            return c;
        }

    }

    /**
     * Caches the two text views of one message_card row so binding skips the lookups.
     */
    class Holder extends RecyclerView.ViewHolder{
        TextView tvUserName,tvMessage;

        public Holder(View itemView) {
            super(itemView);
            tvUserName = (TextView)itemView.findViewById(R.id.tvUserName);
            tvMessage = (TextView)itemView.findViewById(R.id.tvMessage);
        }
    }
}
