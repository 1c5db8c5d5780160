/*
 * Shows a grid of legal-topic buttons and opens the post screen with the chosen topic's title. A
 * click reads the title from the adapter item. A logged-in user goes straight to PostActivity;
 * anyone else goes to LoginActivity first and comes back through onActivityResult, which opens
 * PostActivity with the title from the result. MyGridViewAdapter only changes the colour of
 * GridViewAdapter's cell text.
 */
package cn.garbevan.nextsecond;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.garbevan.common.Log;

import org.json.JSONException;

public class PostFragment extends Fragment {
    /**
     * Fifteen rows of {drawable id, string id}; the row order is the grid position order, and the
     * string id is what a click turns into the post title.
     */
    static final int                [][] mButtonList =
            {
                    {R.drawable.type_marriage_family, R.string.type_marriage_family},
                    {R.drawable.type_labor_security, R.string.type_labor_security},
                    {R.drawable.type_house_ownership, R.string.type_house_ownership},

                    {R.drawable.type_credit_debt, R.string.type_credit_debt},
                    {R.drawable.type_traffic_accident, R.string.type_traffic_accident},
                    {R.drawable.type_heritage, R.string.type_heritage},

                    {R.drawable.type_consumer_rights, R.string.type_consumer_rights},
                    {R.drawable.type_personal_injury, R.string.type_personal_injury},
                    {R.drawable.type_insurance_settling, R.string.type_insurance_settling},

                    {R.drawable.type_company_law, R.string.type_company_law},
                    {R.drawable.type_demolition_compensation, R.string.type_demolition_compensation},
                    {R.drawable.type_criminal, R.string.type_criminal},

                    {R.drawable.type_contract_issue, R.string.type_contract_issue},
                    {R.drawable.type_medical_accident, R.string.type_medical_accident},
                    {R.drawable.type_legal_knowledge, R.string.type_legal_knowledge}
            };

    private static final String EXTRA_POST_TITLE      = "cn.garbevan.PostFragment.Title";
    private final static String TAG = "nexts";

    private TheApplication mApp = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mApp = (TheApplication)getActivity().getApplicationContext();

        return initPostView(inflater);
    }

    private View initPostView(LayoutInflater inflater) {
        // The inflated root is itself the GridView and is returned as the fragment's view. The
        // image size from calcImageSize is passed as the right and bottom arguments, with 0 for
        // left and top and caching enabled.
        GridView messageTypeGrid = (GridView) inflater
                .inflate(R.layout.fragment_post_types, null);
        short size = GridViewAdapter.calcImageSize(getActivity());

        final MyGridViewAdapter adapter     = new MyGridViewAdapter(getActivity(), mButtonList, 0, 0, size, size, true);
        messageTypeGrid.setAdapter(adapter);
        messageTypeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    try {
                        Log.d(TAG, "selected:"+position);
                        // The adapter item is read as JSON with a "stringid" key holding the
                        // string resource; a missing key throws JSONException, which is printed,
                        // and the click does nothing else.
                        String title = getActivity().getString(adapter.getItem(position).getInt("stringid"));
                        Log.d(TAG, "selected:"+title);
                        
                        if(!mApp.hasLogin()) {
                            Intent sendIntent = new Intent();
                            // The title travels in the login intent under EXTRA_POST_TITLE, and
                            // request code 1 marks the return for onActivityResult.
                            sendIntent.putExtra(EXTRA_POST_TITLE, title);
                            sendIntent.setClass(getActivity(), LoginActivity.class);//表明启动的是LoginActivity
                            startActivityForResult(sendIntent, 1);
                        } else {
                            startPostActivity(title);
                        }
                     } catch (JSONException e) {
                        e.printStackTrace();
                     }
                };
        });
        return messageTypeGrid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {
            if(mApp.hasLogin()) {
                // The title is read back from the result intent, so the post screen gets it only
                // if LoginActivity returns it under the same key. If the result is OK but no login
                // is recorded, a dialog says login is required instead.
                String title = data.getStringExtra(EXTRA_POST_TITLE);

                startPostActivity(title);
            } else {
                new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.app_name))
                    .setIcon(R.drawable.ic_launcher)
                    .setMessage(getString(R.string.must_login_before_reply))
                    .setNegativeButton(R.string.back, new android.content.DialogInterface.OnClickListener() {
                        @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                    })
                    .show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startPostActivity(String title) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra("cn.garbevan.extra.title", title);
        sendIntent.setClass(getActivity(), PostActivity.class);
        startActivity(sendIntent);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    class MyGridViewAdapter extends GridViewAdapter {
        public MyGridViewAdapter(Context c, int [][] list, int left, int top, int right, int bottom,
                boolean cached) {
            super(c, list, left, top, right, bottom, cached);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // The cast requires GridViewAdapter.getView to return a TextView; only its text colour
            // is changed, to black.
            TextView text = (TextView)v;
            text.setTextColor(Color.BLACK);
            return v;
        }
    }
}
