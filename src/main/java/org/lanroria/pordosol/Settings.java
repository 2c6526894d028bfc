/*
 * Lets the user choose language and notification options from two radio groups and stores them as
 * ints under "language" and "notification" in default shared preferences. onCreate checks the
 * button whose tag matches each stored value (0 when unset), and the back press writes the checked
 * buttons' tags.
 */
package org.lanroria.pordosol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Settings extends AppCompatActivity {

    RadioGroup rgLanguage, rgNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        rgLanguage = (RadioGroup) findViewById(R.id.rgLanguages);
        rgNotification = (RadioGroup) findViewById(R.id.rgNotification);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int language = sp.getInt("language",0);
        int notification = sp.getInt("notification",0);

        SetChecked(rgLanguage,language);
        SetChecked(rgNotification,notification);
    }

    /**
     * Compares each child's tag as a string: value 2 checks the button tagged "2". With no match
     * the group stays unchecked. Every child must be a RadioButton with a tag.
     */
    private void SetChecked(RadioGroup rg, int value) {
        for(int i=0;i<rg.getChildCount();i++){
            RadioButton rb = (RadioButton) rg.getChildAt(i);
            if(rb.getTag().toString().equals(String.valueOf(value))) {
                rb.setChecked(true);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The settings are saved only from the back press. Each group needs a checked button whose
        // tag parses as an int; apply writes asynchronously.
        int selL = rgLanguage.getCheckedRadioButtonId();
        RadioButton btLanguage = (RadioButton)findViewById(selL);
        int selN = rgNotification.getCheckedRadioButtonId();
        RadioButton btNotification = (RadioButton)findViewById(selN);


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("language", Integer.parseInt(btLanguage.getTag().toString()));
        spe.putInt("notification", Integer.parseInt(btNotification.getTag().toString()));
        spe.apply();
        super.onBackPressed();
    }
}
