/*
 * Shows a list of nine bonus items and unlocks some of them according to the user's purchase
 * record in the Firebase Realtime Database. onCreate fills five parallel arrays and then calls
 * loadPurchaseType, which registers a listener on the user's databaseInfo node. Each time data
 * arrives, the listener maps purchaseType plus the SpeakitDialogs status flags to purchaseState
 * (0, 1 or 2). It then calls applyPurchaseState, which marks rows in the arrays and rebuilds the
 * ListView. A row click opens BonusContent only for the rows that state allows, and shows an image
 * preview dialog for rows 7 and 8 when they are locked.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import adapter.BonusAdapter;

public class BonusMain extends AppCompatActivity {

    /**
     * Gets its adapter only in setupBonusList, so it stays empty until the database listener has
     * fired at least once.
     */
    ListView bonusList;

    /**
     * previewImages, titles, names, lockIcons and itemCounts are parallel arrays of length 9:
     * index i of each describes list row i, and all five go to BonusAdapter together.
     */
    Integer[] previewImages;
    /**
     * Static so it can be read through the class name; the click handler writes the clicked row
     * here just before starting BonusContent.
     */
    static int selectedIndex;

    // arrays with data
    String[] titles;
    String[] names;
    Integer[] lockIcons;
    /**
     * Starts at 0 for every row; applyPurchaseState sets an entry to 4 to mark that row.
     */
    Integer[] itemCounts;

    // purchase var
    int purchaseType;
    /**
     * 0 unlocks row 0, 1 unlocks rows 0 to 3, 2 unlocks all rows; any other value makes every
     * click do nothing.
     */
    int purchaseState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bonus_main);

        // fill data
        previewImages =
        new Integer[]{ R.drawable.phrases1, R.drawable.phrases2, R.drawable.phrases3, R.drawable.phrases4,
                R.drawable.phrases5, R.drawable.phrases6, R.drawable.phrases7, R.drawable.phrases8, R.drawable.phrases9 };
        titles =
        new String[]{getResources().getString(R.string.bonusTitle1), getResources().getString(R.string.bonusTitle2),
                getResources().getString(R.string.bonusTitle3), getResources().getString(R.string.bonusTitle4),
                getResources().getString(R.string.bonusTitle5), getResources().getString(R.string.bonusTitle6),
                getResources().getString(R.string.bonusTitle7), getResources().getString(R.string.bonusTitle8),
                getResources().getString(R.string.bonusTitle9)};
        names =
        new String[]{ getResources().getString(R.string.bonusName1), getResources().getString(R.string.bonusName2),
                getResources().getString(R.string.bonusName3), getResources().getString(R.string.bonusName4),
                getResources().getString(R.string.bonusName5), getResources().getString(R.string.bonusName6),
                getResources().getString(R.string.bonusName7), getResources().getString(R.string.bonusName8),
                getResources().getString(R.string.bonusName9)};
        // Rows 7 and 8 start with the preview icon, matching the click handler, which shows a
        // preview dialog for those two rows.
        lockIcons =
        new Integer[]{R.drawable.ic_lock_4, R.drawable.ic_lock_4, R.drawable.ic_lock_4, R.drawable.ic_lock_4,
                      R.drawable.ic_lock_4, R.drawable.ic_lock_4, R.drawable.ic_lock_4, R.drawable.ic_preview, R.drawable.ic_preview};
        itemCounts =
        new Integer[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0};

        // general
        purchaseState = 0; // 0 is first state, 1 is second state, 2 is complete state

        // check for purchase state
        loadPurchaseType();

    }

    /**
     * Called only from applyPurchaseState, after the arrays have been marked, so the adapter is
     * built from the marked values.
     */
    public void setupBonusList()
    {
        bonusList = (ListView)findViewById(R.id.bonusListView);

        // initialize adapter
        BonusAdapter adapter = new BonusAdapter(this, previewImages, titles, names, lockIcons, itemCounts);
        bonusList.setAdapter(adapter);

        bonusList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // check for purchase state and start bonus content for the unlocked items (and preview for items 7 and 8)
                Intent intent;
                // State 0: rows 7 and 8 first pop the preview dialog, and then every row with
                // index 1 or higher returns, so only row 0 reaches BonusContent.
                if (purchaseState==0) { // first state: only the first item opens
                    if (i == 7) showPreview(7);
                    else if (i == 8) showPreview(8);
                    // Also reached by rows 7 and 8 after their preview, so a preview never opens
                    // BonusContent in this state.
                    if (i>=1){
                        return;
                    }
                    intent = new Intent(getApplicationContext(), BonusContent.class);
                } else if (purchaseState==1) { // second state: the first four items open
                    if (i == 7) showPreview(7);
                    else if (i == 8) showPreview(8);
                    // State 1 uses the same pattern with a cut-off of 4: rows 0 to 3 open, rows 7
                    // and 8 preview and then stop here, rows 4 to 6 do nothing.
                    if (i>=4){
                        return;
                    }
                    intent = new Intent(getApplicationContext(), BonusContent.class);
                } else if (purchaseState==2) { // complete state: every item opens
                    intent = new Intent(getApplicationContext(), BonusContent.class);
                } else { // unknown state
                    return;
                }
                // Set only on paths that start BonusContent, so it always holds the row of the
                // most recent launch.
                BonusMain.selectedIndex = i;
                startActivity(intent);
            }
        });

    }

    /**
     * Marks rows from two inputs: purchaseState decides which rows get the forward arrow icon, and
     * the "selectedBonus" extra decides how many rows get a count of 4. "1" marks 1 row, "2" marks
     * rows 0 to 3, and "3" marks all 9. Any other non-null value marks nothing. The arrays are
     * filled only in onCreate, so marks from an earlier call stay when the listener fires again.
     */
    public void applyPurchaseState(){

        // mark the items by the bonus selected in the intent
        Intent msg = getIntent();
        // Null when the starting intent has no "selectedBonus" extra; each state has its own else
        // branch for that case.
        String TAG = msg.getStringExtra("selectedBonus");

        // FIRST STATE TRACK
        if (purchaseState == 0){
            // State 0 gives the arrow icon to row 0 only. For example, TAG "2" gives arrows [0]
            // and counts [0..3]=4.
            if (TAG !=null){if (TAG.equals("1")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
            }else if (TAG.equals("2")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
            }else if (TAG.equals("3")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
                itemCounts[4] = 4;
                itemCounts[5] = 4;
                itemCounts[6] = 4;
                itemCounts[7] = 4;
                itemCounts[8] = 4;
            }}else{
                // just check first box
                lockIcons[0] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
            }
        }
        // SECOND STATE TRACK
        if (purchaseState == 1){
            // State 1 gives arrows to rows 0 to 3 in every branch. Without a TAG, counts for rows
            // 0 to 3 are also set.
            if (TAG !=null){ if (TAG.equals("1")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
            }else if (TAG.equals("2")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
            }else if (TAG.equals("3")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
                itemCounts[4] = 4;
                itemCounts[5] = 4;
                itemCounts[6] = 4;
                itemCounts[7] = 4;
                itemCounts[8] = 4;
            }}else{
                // no selection: check the first four boxes
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
            }
        }

        // THIRD STATE TRACK
        if (purchaseState == 2){
            // State 2 gives arrows to all nine rows, replacing the preview icons on rows 7 and 8.
            // Without a TAG, all counts become 4 as well.
            if (TAG !=null){ if (TAG.equals("1")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                lockIcons[4] = R.drawable.arrow_forward;
                lockIcons[5] = R.drawable.arrow_forward;
                lockIcons[6] = R.drawable.arrow_forward;
                lockIcons[7] = R.drawable.arrow_forward;
                lockIcons[8] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
            }else if (TAG.equals("2")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                lockIcons[4] = R.drawable.arrow_forward;
                lockIcons[5] = R.drawable.arrow_forward;
                lockIcons[6] = R.drawable.arrow_forward;
                lockIcons[7] = R.drawable.arrow_forward;
                lockIcons[8] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
            }else if (TAG.equals("3")){
                // check boxes
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                lockIcons[4] = R.drawable.arrow_forward;
                lockIcons[5] = R.drawable.arrow_forward;
                lockIcons[6] = R.drawable.arrow_forward;
                lockIcons[7] = R.drawable.arrow_forward;
                lockIcons[8] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
                itemCounts[4] = 4;
                itemCounts[5] = 4;
                itemCounts[6] = 4;
                itemCounts[7] = 4;
                itemCounts[8] = 4;
            }}else{
                // no selection: check all boxes
                lockIcons[0] = R.drawable.arrow_forward;
                itemCounts[0] = 4;
                itemCounts[1] = 4;
                itemCounts[2] = 4;
                itemCounts[3] = 4;
                itemCounts[4] = 4;
                itemCounts[5] = 4;
                itemCounts[6] = 4;
                itemCounts[7] = 4;
                itemCounts[8] = 4;
                lockIcons[0] = R.drawable.arrow_forward;
                lockIcons[1] = R.drawable.arrow_forward;
                lockIcons[2] = R.drawable.arrow_forward;
                lockIcons[3] = R.drawable.arrow_forward;
                lockIcons[4] = R.drawable.arrow_forward;
                lockIcons[5] = R.drawable.arrow_forward;
                lockIcons[6] = R.drawable.arrow_forward;
                lockIcons[7] = R.drawable.arrow_forward;
                lockIcons[8] = R.drawable.arrow_forward;
            }
        }

        // Rebuilds the adapter on every call, so the list shows the arrays as they are after this
        // call's marks.
        setupBonusList();
    }

    public void closeBonusList(View v){
        finish();
    }

    public void loadPurchaseType() {
        // With no signed-in user no listener is registered, applyPurchaseState never runs and the
        // list is never filled.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                // addValueEventListener delivers the current value once and then again on each
                // later change. Each delivery recomputes purchaseState and rebuilds the list.
                FirebaseDatabase.getInstance().getReference()
                        .child("databaseInfo")
                        .child(userId)
                        .addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild("purchaseType")) {
                                    // Integer values in the Realtime Database arrive as Long, so
                                    // the cast relies on purchaseType being stored as a whole
                                    // number.
                                    long purchaseUserType = (Long) dataSnapshot.child("purchaseType").getValue();
                                    purchaseType = (int) purchaseUserType;

                                    // set up the purchase state
                                    if (purchaseType == 2) {
                                        // recall the checks
                                        if (SpeakitDialogs.userStatus == 1 || SpeakitDialogs.adminStatus == 1) {
                                            // purchaseType 2 unlocks everything only when the user
                                            // or admin status flag is 1; otherwise the screen
                                            // drops to state 0, not state 1.
                                            purchaseState=2;

                                        } else {
                                            purchaseState=0;

                                        }
                                    } else {
                                        if (purchaseType == 1) {
                                        purchaseState=1;
                                        } else {
                                            // any other purchase type: first state
                                            purchaseState=0;
                                        }
                                    }

                                } else {
                                    // If no value, set purchase_user_type to 0
                                    purchaseType=0;

                                    // keep loading
                                    if (SpeakitDialogs.userStatus == 1 || SpeakitDialogs.adminStatus == 1) {
                                        // A record without purchaseType is treated as type 0, but
                                        // the status flags alone can still give full access.
                                        purchaseState=2;
                                    } else {
                                        purchaseState=0;
                                    }

                                }
                                // Runs after every branch, so the list is rebuilt on every
                                // delivery, including one with no purchaseType.
                                applyPurchaseState();
                            }
                        });
            }
        }
    }

    /**
     * Builds a dialog with an image and a title chosen by row index. Only 7 and 8 set them; any
     * other value gives a dialog with a null title and an empty image.
     */
    public void showPreview(int lock){
        String previewTitle = null;

        ImageView image = new ImageView(BonusMain.this);

        if (lock == 7){
            image.setImageResource(R.drawable.bts_preview1);
            previewTitle = getString(R.string.previewTitle1);
        }
        if (lock == 8){
            image.setImageResource(R.drawable.gastro_preview1);
            previewTitle = getString(R.string.previewTitle2);
        }
        // The dialog shows the ImageView as its body; the single button only dismisses it and
        // changes no state.
        new AlertDialog.Builder(BonusMain.this)
        .setTitle(previewTitle)
        .setPositiveButton(getString(R.string.previewOk), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setView(image)
        .create()
        .show();

    }

}
