/*
 * A dialog for picking a unit in two steps: first a block, then a unit within that block. The
 * chosen Unit goes to a listener when OK is pressed. setUnits groups the given units into sorted
 * name lists per block in blockUnits, with blank blocks filed under "". onStart disables OK and
 * wires both dropdowns from that map. Picking a block refills the unit dropdown and disables OK.
 * Picking a unit looks the Unit up by block and name, and OK is enabled only on a match. setUnits
 * must run before the dialog starts, because onStart is the only place the block list is read from
 * blockUnits.
 */
package in.melverio.egate.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import in.melverio.egate.AppDatabase;
import in.melverio.egate.R;
import in.melverio.egate.data.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class SelectFlatDialog extends DialogFragment {

    AppDatabase database;
    Button okButton;
    /**
     * Backing list of the block dropdown. It is refilled from the blockUnits keys in
     * setupBlockUnit, and a picked position is used as an index into it.
     */
    List<String> blockNames = new ArrayList<>();
    /**
     * Backing list of the unit dropdown. It is changed in place and the adapter is notified, so
     * the adapter must keep this same list instance.
     */
    List<String> unitNames = new ArrayList<>();
    /**
     * A TreeMap, so block names come out sorted. The blank block "" sorts before any other name
     * and is listed first.
     */
    Map<String, List<String>> blockUnits = new TreeMap<>();
    List<Unit> units = new ArrayList<>();
    /**
     * Set on each unit pick, and null when no unit matches. It is only passed on through OK, which
     * stays disabled while the last pick found no match.
     */
    Unit selectedUnit;
    private View dialogView;

    private FlatSelectListener flatSelectListener;

    /**
     * Opens the dropdown on any touch. It returns false so the view still handles the touch
     * itself. Together with the null key listeners, this makes both fields pick-only.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            ((AutoCompleteTextView) v).showDropDown();
            return false;
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because AlertDialog attaches it through setView;
        // the lint suppression covers that.
        @SuppressLint("InflateParams") LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_select_flat, null);
        database = AppDatabase.getDatabase(getContext());

        // OK passes selectedUnit on as it stands. Cancel has no listener and only closes the
        // dialog.
        return new AlertDialog.Builder(getActivity()).setView(dialogView)
                .setTitle("Select Flat/Unit")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (flatSelectListener != null) {
                            flatSelectListener.onFlatSelect(selectedUnit);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        null).create();

    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog's buttons only exist once super.onStart has shown it, which is why OK is
        // fetched and disabled here rather than in onCreateDialog.
        AlertDialog dg = (AlertDialog) getDialog();
        if (dg != null) {
            okButton = dg.getButton(Dialog.BUTTON_POSITIVE);
            okButton.setEnabled(false);
        }

        // Runs on every start, so adapters and listeners are rebuilt each time and the block list
        // is recopied from blockUnits.
        setupBlockUnit();
    }

    /**
     * Appends to blockUnits without clearing it first. For example, units A/101, " "/G1 and A/102
     * give {"": [G1], "A": [101, 102]}.
     */
    public void setUnits(List<Unit> unitList) {
        units = unitList;
        for (Unit unit : units) {
            // isBlank treats null, empty and whitespace-only blocks alike, mapping them all to "".
            String blockName = (StringUtils.isBlank(unit.block)) ? "" : unit.block;
            if (!blockUnits.containsKey(blockName)) {
                blockUnits.put(blockName, new ArrayList<String>());
            }

            blockUnits.get(blockName).add(unit.name);
        }

        // Sort unit lists
        for (String block : blockUnits.keySet()) {
            // Plain String order, so "10" sorts before "9".
            List<String> units = blockUnits.get(block);
            Collections.sort(units);
        }

    }

    private void setupBlockUnit() {
        final ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, unitNames);

        // With no key listener the user cannot type, so the field text only comes from a dropdown
        // pick and matches a list entry exactly.
        final AutoCompleteTextView unit = (AutoCompleteTextView) dialogView.findViewById(R.id.unit);
        unit.setAdapter(unitAdapter);
        unit.setKeyListener(null);
        unit.setOnTouchListener(onTouchListener);
        unit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unit is resolved from the current text of both fields rather than the click
                // position. If no block was picked, the empty block text matches units whose block
                // is blank.
                TextView block = (TextView)dialogView.findViewById(R.id.block);
                String blockText = block.getText().toString();
                TextView unit = (TextView)dialogView.findViewById(R.id.unit);
                String unitText = unit.getText().toString();
                selectedUnit = getUnit(blockText, unitText);
                okButton.setEnabled(selectedUnit != null);
            }
        });

        // The same list instance is refilled so the adapter created next reads the current map
        // keys in sorted order.
        blockNames.clear();
        blockNames.addAll(blockUnits.keySet());
        final ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, blockNames);

        AutoCompleteTextView block = (AutoCompleteTextView) dialogView.findViewById(R.id.block);
        block.setAdapter(blockAdapter);
        block.setKeyListener(null);
        block.setOnTouchListener(onTouchListener);
        block.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String blockName = blockNames.get(position);
                List<String> units = blockUnits.get(blockName);
                // Populate the unitAdapter
                unitNames.clear();
                // Only the unit list changes here; text already in the unit field stays. OK is
                // disabled until a unit in the new block is picked.
                unitNames.addAll(units);
                unitAdapter.notifyDataSetChanged();
                okButton.setEnabled(false);
            }
        });

    }

    public void setFlatSelectListener(FlatSelectListener listener) {
        this.flatSelectListener = listener;
    }

    /**
     * Linear scan that returns the first unit whose normalized block and name both equal the
     * arguments, or null if none match. StringUtils.equals accepts null on either side.
     */
    private Unit getUnit(String blockName, String unitName) {
        for (Unit unit: units) {
            if (!StringUtils.equals(blockName, StringUtils.isBlank(unit.block) ? "" : unit.block)) {
                continue;
            }
            if (!StringUtils.equals(unitName, unit.name)) {
                continue;
            }
            return unit;
        }
        return null;
    }

    public interface FlatSelectListener {
        void onFlatSelect(Unit selected);
    }

}
