/*
 * Only the first section of getData is shown, and each grid cell is an ImageView 100 dp tall.
 * Subclasses decide the data, the camera activity and where the index is kept. The click handler
 * calls setPosicion before startActivity, so the index is stored by the time the camera activity
 * is created.
 */
package com.meltator.tattoocam.inkexperience;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the title and the designs of one category; picking a design stores its index through
 * setPosicion and opens the category's camera. Each List class gives only what differs.
 */
public abstract class DesignList extends Activity {

    /**
     * Must hold at least one section, since onCreate reads element 0 only; any later sections are
     * not shown.
     */
    protected abstract List<Pair<String, List<Composer>>> getData();

    protected abstract Class<? extends Activity> getCamera();

    /**
     * Gets the grid position, which is also the index into the section's design list.
     */
    protected abstract void setPosicion(int position);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_designs);

        Pair<String, List<Composer>> section = getData().get(0);
        ((TextView) findViewById(R.id.title)).setText(section.first);
        final List<Composer> designs = section.second;
        // Turns the 100 dp cell height into pixels: density 2.0 gives 200 px, 1.5 gives 150 px.
        final float density = getResources().getDisplayMetrics().density;

        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return designs.size();
            }

            public Object getItem(int position) {
                return designs.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view came from this method, so the cast holds. Only fresh views get
                // their layout and scale set, while every view gets the image of its current
                // position.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(DesignList.this);
                    imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, (int) (density * 100)));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                imageView.setImageResource(designs.get(position).getImage());
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                setPosicion(position);
                startActivity(new Intent(DesignList.this, getCamera()));
            }
        });
    }
}
