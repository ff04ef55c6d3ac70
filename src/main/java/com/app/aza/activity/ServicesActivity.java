/*
 * Lets the user pick extra services from five collapsible groups of checkboxes and shows the
 * running total price. Every box change runs Execute, which rebuilds the total and a JSON record
 * of all 27 boxes and saves it in shared preferences under SERVICES. On start, Set reads that
 * record back so earlier choices reappear. It mutes the change listener while it ticks the boxes,
 * then prices once. A base amount taken from the launching intent is added to every total.
 */
package com.app.aza.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.aza.R;
import com.app.aza.app.G;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicesActivity extends AppCompatActivity {
    private ExpandableRelativeLayout expandA, expandB, expandC, expandD, expandE;

    /**
     * COST holds the last computed total in full units and is overwritten on each Execute;
     * firstCOST is the base amount passed in by the caller.
     */
    private int COST = 0, firstCOST = 0;
    private TextView pricee;
    /**
     * Gates checkChangeListener: while false, box changes do not reprice, which Set relies on
     * during its bulk restore.
     */
    private boolean reprice = true;
    private CheckBox A1, A2, A3, B1, B2, B3, B4, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, D1, D2, D3, D4, D5, E1, E2, E3, E4;
    private boolean BEHYAR = false;
    private boolean SHOWJUST;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        // Without the extra the base is 0, so the total then covers only the checked services.
        firstCOST = getIntent().getIntExtra("firstCOST", 0);
        pricee = findViewById(R.id.price);
        Button A = findViewById(R.id.A);
        Button B = findViewById(R.id.B);
        Button C = findViewById(R.id.C);
        Button D = findViewById(R.id.D);
        Button E = findViewById(R.id.E);
        expandA = findViewById(R.id.expandA);
        expandB = findViewById(R.id.expandB);
        expandC = findViewById(R.id.expandC);
        expandD = findViewById(R.id.expandD);
        expandE = findViewById(R.id.expandE);
        // Each header button only opens or closes its own group; it does not touch the boxes or
        // the price.
        A.setOnClickListener(view -> expandA.toggle());
        B.setOnClickListener(view -> expandB.toggle());
        C.setOnClickListener(view -> expandC.toggle());
        D.setOnClickListener(view -> expandD.toggle());
        E.setOnClickListener(view -> expandE.toggle());
        A1 = findViewById(R.id.A1);
        A2 = findViewById(R.id.A2);
        A3 = findViewById(R.id.A3);
        B1 = findViewById(R.id.B1);
        B2 = findViewById(R.id.B2);
        B3 = findViewById(R.id.B3);
        B4 = findViewById(R.id.B4);
        C1 = findViewById(R.id.C1);
        C2 = findViewById(R.id.C2);
        C3 = findViewById(R.id.C3);
        C4 = findViewById(R.id.C4);
        C5 = findViewById(R.id.C5);
        C6 = findViewById(R.id.C6);
        C7 = findViewById(R.id.C7);
        C8 = findViewById(R.id.C8);
        C9 = findViewById(R.id.C9);
        C10 = findViewById(R.id.C10);
        C11 = findViewById(R.id.C11);
        D1 = findViewById(R.id.D1);
        D2 = findViewById(R.id.D2);
        D3 = findViewById(R.id.D3);
        D4 = findViewById(R.id.D4);
        D5 = findViewById(R.id.D5);
        E1 = findViewById(R.id.E1);
        E2 = findViewById(R.id.E2);
        E3 = findViewById(R.id.E3);
        E4 = findViewById(R.id.E4);

        // All boxes share one listener, so any tick or untick recomputes the whole total rather
        // than adjusting it by one price.
        CheckBox[] checkBoxes = new CheckBox[]{A1, A2, A3, B1, B2, B3, B4, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, D1, D2, D3, D4, D5, E1, E2, E3, E4};

        for (CheckBox checkBox : checkBoxes)
            checkBox.setOnCheckedChangeListener(checkChangeListener);

        // Done only closes the screen; the choices were already saved by Execute on each change.
        findViewById(R.id.done).setOnClickListener(view -> finish());

        // Toggles group A once, so the first group starts in the opposite state from the one the
        // layout gives it.
        expandA.toggle();
        // Runs after the listeners are attached, which is why Set() has to mute them with reprice.
        Set();
    }

    /**
     * Recomputes from scratch: it resets COST, adds the price of each checked box and records "1"
     * or "0" under the box's name, then scales and saves. Prices are in thousands. For example, A1
     * (138) and B2 (214) checked with a base of 50000 give (138 + 214) * 1000 + 50000 = 402000.
     * With all 27 boxes the sum is 5541, so the total is at most 5,541,000 plus the base, well
     * inside int range.
     */
    public void Execute() {
        COST = 0;
        try {
            JSONObject jsonObject = new JSONObject();
            if (A1.isChecked()) {
                COST += 138;
                jsonObject.put("A1", "1");
            } else jsonObject.put("A1", "0");
            if (A2.isChecked()) {
                COST += 454;
                jsonObject.put("A2", "1");
            } else jsonObject.put("A2", "0");
            if (A3.isChecked()) {
                COST += 67;
                jsonObject.put("A3", "1");
            } else jsonObject.put("A3", "0");
            if (B1.isChecked()) {
                COST += 67;
                jsonObject.put("B1", "1");
            } else jsonObject.put("B1", "0");
            if (B2.isChecked()) {
                COST += 214;
                jsonObject.put("B2", "1");
            } else jsonObject.put("B2", "0");

            if (B3.isChecked()) {
                COST += 61;
                jsonObject.put("B3", "1");
            } else jsonObject.put("B3", "0");
            if (B4.isChecked()) {
                COST += 99;
                jsonObject.put("B4", "1");
            } else jsonObject.put("B4", "0");
            if (C1.isChecked()) {
                COST += 112;
                jsonObject.put("C1", "1");
            } else jsonObject.put("C1", "0");
            if (C2.isChecked()) {
                COST += 134;
                jsonObject.put("C2", "1");
            } else jsonObject.put("C2", "0");
            if (C3.isChecked()) {
                COST += 198;
                jsonObject.put("C3", "1");
            } else jsonObject.put("C3", "0");

            if (C4.isChecked()) {
                COST += 258;
                jsonObject.put("C4", "1");
            } else jsonObject.put("C4", "0");
            if (C5.isChecked()) {
                COST += 264;
                jsonObject.put("C5", "1");
            } else jsonObject.put("C5", "0");
            if (C6.isChecked()) {
                COST += 363;
                jsonObject.put("C6", "1");
            } else jsonObject.put("C6", "0");
            if (C7.isChecked()) {
                COST += 184;
                jsonObject.put("C7", "1");
            } else jsonObject.put("C7", "0");
            if (C8.isChecked()) {
                COST += 264;
                jsonObject.put("C8", "1");
            } else jsonObject.put("C8", "0");

            if (C9.isChecked()) {
                COST += 315;
                jsonObject.put("C9", "1");
            } else jsonObject.put("C9", "0");
            if (C10.isChecked()) {
                COST += 198;
                jsonObject.put("C10", "1");
            } else jsonObject.put("C10", "0");
            if (C11.isChecked()) {
                COST += 296;
                jsonObject.put("C11", "1");
            } else jsonObject.put("C11", "0");
            if (D1.isChecked()) {
                COST += 261;
                jsonObject.put("D1", "1");
            } else jsonObject.put("D1", "0");
            if (D2.isChecked()) {
                COST += 350;
                jsonObject.put("D2", "1");
            } else jsonObject.put("D2", "0");

            if (D3.isChecked()) {
                COST += 264;
                jsonObject.put("D3", "1");
            } else jsonObject.put("D3", "0");
            if (D4.isChecked()) {
                COST += 91;
                jsonObject.put("D4", "1");
            } else jsonObject.put("D4", "0");
            if (D5.isChecked()) {
                COST += 230;
                jsonObject.put("D5", "1");
            } else jsonObject.put("D5", "0");
            if (E1.isChecked()) {
                COST += 130;
                jsonObject.put("E1", "1");
            } else jsonObject.put("E1", "0");
            if (E2.isChecked()) {
                COST += 165;
                jsonObject.put("E2", "1");
            } else jsonObject.put("E2", "0");

            if (E3.isChecked()) {
                COST += 171;
                jsonObject.put("E3", "1");
            } else jsonObject.put("E3", "0");
            if (E4.isChecked()) {
                COST += 193;
                jsonObject.put("E4", "1");
            } else jsonObject.put("E4", "0");

            // Converts the thousand-unit sum to full units and adds the base, so COST_SERVICES
            // already includes FIRST_COST.
            COST = (COST * 1000) + firstCOST;
            jsonObject.put("COST_SERVICES", COST + "");
            jsonObject.put("FIRST_COST", firstCOST + "");
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the Log line below already sees this record.
            G.preferences.edit().putString("SERVICES", jsonObject.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Shows the total with the digit grouping from RequestActivity, followed by a currency
        // label.
        pricee.setText(RequestActivity.getDecimalFormattedString(COST + "") + " تومان");
        Log.e("SERVICES", G.preferences.getString("SERVICES", "{}"));
    }

    /**
     * Created by a field initializer, so it already exists when onCreate attaches it to the boxes.
     * It ignores which box changed and its new state.
     */
    CompoundButton.OnCheckedChangeListener checkChangeListener = (checkBox, state) -> {
        if (reprice) Execute();
    };

    /**
     * Restores saved choices. A stored record holds 29 keys while the default "{}" has none, so
     * length > 1 tells a real record from nothing saved. With nothing saved, Execute is not called
     * here and the price text keeps its layout value until a box changes.
     */
    public void Set() {
        try {
            JSONObject jsonObject = new JSONObject(G.preferences.getString("SERVICES", "{}"));
            if (jsonObject.length() > 1) {
                // setChecked fires the listener whenever a box's state changes. Without this
                // muting, each restored box could trigger a full Execute and a preference write.
                reprice = false;
                CheckBox[] checkBoxes = new CheckBox[]{A1, A2, A3, B1, B2, B3, B4, C1, C2, C3, C4, C5, C6, C7, C8, C9, C10, C11, D1, D2, D3, D4, D5, E1, E2, E3, E4};
                String[] names = new String[]{"A1", "A2", "A3", "B1", "B2", "B3", "B4", "C1", "C2", "C3", "C4", "C5", "C6", "C7", "C8", "C9", "C10", "C11", "D1", "D2", "D3", "D4", "D5", "E1", "E2", "E3", "E4"};
                for (int i = 0; i < checkBoxes.length; i++)
                    checkBoxes[i].setChecked(jsonObject.getString(names[i]).equals("1"));

                reprice = true;
                // One Execute after the loop prices the restored selection and rewrites the
                // record.
                Execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
