/*
 * Menu screen for one survey that forwards the database name, bridge code, date and status it
 * received to the construction-observation form or the events form, or opens the home screen.
 * onCreate keeps the extras in fields so the click handlers, which run later, can pass them on. A
 * missing extra is forwarded as null.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class Forms extends AppCompatActivity {

    Button constructionButton, eventsButton, homeButton;
    /**
     * Toggles between 0 and 1 for the press-twice-to-leave behaviour.
     */
    int backPressCount = 0;



    String dbName, bridgeCode, surveyDate, status;

    @Override
    public void onBackPressed(){

        // The first press shows a toast and arms the counter. The second press, with no time
        // limit, moves the task to the back and resets it.
        if(backPressCount == 0){
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;

        }else if(backPressCount == 1){
            moveTaskToBack(true);
            backPressCount = 0;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar may be absent depending on the theme, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_bsm_logo);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setContentView(R.layout.activity_forms);

        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        bridgeCode = intent.getStringExtra("bridge_code");
        surveyDate = intent.getStringExtra("date");
        // Status is not used on this screen; it is only forwarded to the two form screens.
        status = intent.getStringExtra("status");

        constructionButton = findViewById(R.id.cons);
        eventsButton = findViewById(R.id.events);

        homeButton = findViewById(R.id.home);

        constructionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Forwards the same four extras under the same keys this screen read them from.
                Intent intent = new Intent(Forms.this, NewConstructionObservation.class);
                intent.putExtra("dbname", dbName);
                intent.putExtra("bridge_code", bridgeCode);
                intent.putExtra("date", surveyDate);
                intent.putExtra("status", status);

                startActivity(intent);

            }
        });

        eventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same four extras as the construction button, sent to the events screen.
                Intent intent = new Intent(Forms.this, EventsRecording.class);
                intent.putExtra("dbname", dbName);
                intent.putExtra("bridge_code", bridgeCode);
                intent.putExtra("date", surveyDate);
                intent.putExtra("status", status);
                startActivity(intent);

            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens Home with no extras.
                Intent intent = new Intent(Forms.this, Home.class);
                startActivity(intent);

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forms, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
