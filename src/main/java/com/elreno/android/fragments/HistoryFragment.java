/*
 * Lists saved weld records from the local database and either opens one in DetailActivity or, in
 * delete mode, lets the user mark records and delete them with their files. refreshWeldList
 * reloads weldArraylist through ElreNoDBHelpper on every resume and after each menu action, and
 * the inner WeldListAdapter draws its rows from that same list. Each Weld carries its own selected
 * flag, and allSelectedValue applies select-all or deselect-all as rows are drawn. The delete_done
 * action rebuilds the id, image and data-file lists from those flags, asks for confirmation, then
 * deletes the records, saves and reloads.
 */
package com.elreno.android.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elreno.android.DetailActivity;
import com.elreno.android.R;
import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.database.Weld;
import com.elreno.android.utils.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class HistoryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView = null;
    ArrayList<Weld> weldArraylist = null;
    ElreNoDBHelpper elreNoDBHelpper = null;
    ListView weldListView = null;
    /**
     * When true, rows show checkboxes and taps toggle selection instead of opening details. It
     * starts from the "delete" argument and is switched on by the delete_history menu item.
     */
    private boolean mdelete;
    /**
     * getView reassigns these to the checkbox views of whichever row it drew most recently.
     */
    public ImageView deleteCheckBoxUnchecked;
    public ImageView deleteCheckBoxChecked;
    private TextView operatorName;
    private String deleteStatus;
    /**
     * delete_done clears and refills these three lists from the selected flags before using them,
     * so entries added anywhere else are dropped first.
     */
    ArrayList<Integer> deleteByWeldIdsArrayList = new ArrayList<>();
    ArrayList<String> deleteImageArrayList = new ArrayList<>();
    ArrayList<String> deleteDatFileArrayList = new ArrayList<>();
    WeldListAdapter weldListAdapter = null;
    MenuItem itemDelete;
    MenuItem itemDeleteDone;
    MenuItem itemSelectAll;
    MenuItem itemSelectAllChecked;
    /**
     * 0 leaves each row's own flag in control, 1 marks every row and 2 unmarks every row; see
     * getView and refreshWeldList.
     */
    private int allSelectedValue = 0;

    ImageLoader imageLoader;
    DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        elreNoDBHelpper = ElreNoDBHelpper.getInstance(getActivity());
        // getBoolean returns false when the key is absent, so the screen opens in normal browsing
        // mode by default.
        mdelete = getArguments().getBoolean("delete");

        // deleteStatus stays null without this argument; the menu compares it with
        // "delete".equals, which is null-tolerant.
        if (getArguments().getString("deleteStatus") != null) {
            deleteStatus = getArguments().getString("deleteStatus");
        }
        weldArraylist = new ArrayList<>();
        weldListView = (ListView) rootView.findViewById(R.id.weld_record_list);
        weldListView.setOnItemClickListener(this);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // IN_SAMPLE_INT lets the loader subsample each photo by a whole-number factor to fit its
        // view, which keeps list thumbnails small in memory.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        return rootView;
    }

    public void getIconImage(final ImageView iconImage, String imageUrl) {

        // onLoadingComplete is left empty; the loader itself places the bitmap into iconImage.
        imageLoader.displayImage(imageUrl, iconImage, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume makes the list and its sent labels match database changes made
        // while another screen was in front.
        refreshWeldList();

    }

    @Override
    public void onClick(View view) {

    }

    public void refreshWeldList() {
        // The list is emptied first so that readWeld fills it with fresh records rather than
        // adding to the old ones.
        weldArraylist.clear();
        elreNoDBHelpper.readWeld(weldArraylist);
        // The adapter is created once and reused; it reads weldArraylist directly, so the reload
        // above is all it needs.
        if (weldListAdapter == null) {
            weldListAdapter = new WeldListAdapter();
        }
        weldListView.setAdapter(weldListAdapter);
        weldListAdapter.notifyDataSetChanged();
        weldListAdapter.notifyDataSetInvalidated();
        // Reloaded Weld objects take their selection from allSelectedValue: 1 marks every row,
        // while 0 and 2 unmark them. Rows are laid out later on the UI thread, so the flags set
        // here are in place before drawing.
        for (int i=0; i< weldArraylist.size();i++){
            weldArraylist.get(i).setIsSeleted(allSelectedValue == 1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // i is the list position; it indexes weldArraylist directly because the adapter serves
        // that list in order.
        Weld tempWeld = weldArraylist.get(i);
        // Any tap cancels select-all or deselect-all, so from then on getView follows each row's
        // own flag.
        allSelectedValue = 0;
        if (mdelete) {
            deleteCheckBoxUnchecked.setVisibility(View.GONE);
            deleteCheckBoxChecked.setVisibility(View.VISIBLE);
            // A second tap clears the flag. Only the flags decide what delete_done removes,
            // because it rebuilds its lists from them.
            if (tempWeld.isSeleted()) {
                tempWeld.setIsSeleted(false);
            } else {
                deleteByWeldIdsArrayList.add(i);
                deleteImageArrayList.add(tempWeld.getPhotourl());
                if (tempWeld.getPhotourl1() != null) {
                    deleteImageArrayList.add(tempWeld.getPhotourl1());
                }
                if (tempWeld.getPhotourl2() != null) {
                    deleteImageArrayList.add(tempWeld.getPhotourl2());
                }
                if (tempWeld.getPhotourl3() != null) {
                    deleteImageArrayList.add(tempWeld.getPhotourl3());
                }
                deleteDatFileArrayList.add(tempWeld.getWeldrecorurl());
                tempWeld.setIsSeleted(true);
            }
            weldListAdapter.notifyDataSetChanged();
        } else {
            // Outside delete mode, the tapped record's fields are copied into the keys that
            // DetailFragment reads from its arguments.
            Intent detailIntent = new Intent(getActivity(), DetailActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("photourl", tempWeld.getPhotourl());
            // Extra photos are added only when present; DetailFragment then reads a missing key
            // back as null.
            if (tempWeld.getPhotourl1() != null) {
                bundle.putString("photourl1", tempWeld.getPhotourl1());
            }
            if (tempWeld.getPhotourl2() != null) {
                bundle.putString("photourl2", tempWeld.getPhotourl2());
            }
            if (tempWeld.getPhotourl3() != null) {
                bundle.putString("photourl3", tempWeld.getPhotourl3());
            }
            bundle.putInt("id",tempWeld.getId());
            bundle.putString("weldstatus",tempWeld.getWeldStatus());
            bundle.putString("weldrecordurl", tempWeld.getWeldrecorurl());
            bundle.putString("devicename", tempWeld.getEcuname());
            bundle.putString("latitute",tempWeld.getLatitute());
            bundle.putString("longitute",tempWeld.getLongitute());
            bundle.putString("createddate",tempWeld.getCreatedDate());
            bundle.putInt("sent",tempWeld.getIsuploaded());
            bundle.putString("operatorname",tempWeld.getOperatorName());
            // The weld number goes in as a string because DetailFragment reads it with getString.
            bundle.putString("weldnumber",String.valueOf(tempWeld.getWeldNumber()));
            bundle.putString("zipname",tempWeld.getZipname());
            detailIntent.putExtras(bundle);
            getActivity().startActivity(detailIntent);
        }

    }

    /**
     * Draws one row per Weld in weldArraylist and applies delete-mode checkboxes and the
     * select-all state while drawing.
     */
    private class WeldListAdapter extends BaseAdapter {

        LayoutInflater mInflater = null;

        public WeldListAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return weldArraylist.size();
        }

        @Override
        public Object getItem(int i) {
            return weldArraylist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position is used as the id, matching the index used in onItemClick.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            Weld tempWeld = weldArraylist.get(i);
            if (convertView == null) {
                // A recycled row view is reused as it is, so every field below is set again on
                // each call.
                convertView = mInflater.inflate(R.layout.inflate_history_layout, null);
            }
            // 1 = select all, 2 = deselect all
            if (allSelectedValue == 1) {
                // Writing the flag here, not only showing it, means delete_done later sees every
                // row as selected.
                tempWeld.setIsSeleted(true);
            } else if (allSelectedValue == 2) {
                tempWeld.setIsSeleted(false);
            }

            TextView deviceNameTextView = (TextView) convertView.findViewById(R.id.device_name);
            ImageView arrowImage = (ImageView) convertView.findViewById(R.id.arrow_image);
            deleteCheckBoxUnchecked = (ImageView) convertView.findViewById(R.id.delete_checkbox_uncheck);
            deleteCheckBoxChecked = (ImageView) convertView.findViewById(R.id.delete_checkbox_checked);
            operatorName = (TextView) convertView.findViewById(R.id.operator_name);

            // In delete mode, the checked or unchecked image is chosen from the row's flag.
            if (mdelete) {

                if (tempWeld.isSeleted()) {
                    deleteCheckBoxChecked.setVisibility(View.VISIBLE);
                    deleteCheckBoxUnchecked.setVisibility(View.GONE);
                } else {
                    deleteCheckBoxChecked.setVisibility(View.GONE);
                    deleteCheckBoxUnchecked.setVisibility(View.VISIBLE);
                }
            } else {
                arrowImage.setVisibility(View.VISIBLE);
            }
            operatorName.setText(getString(R.string.operator_name)+ tempWeld.getOperatorName());
            deviceNameTextView.setText("Weld No." + tempWeld.getWeldNumber());

            TextView sentTextView = (TextView) convertView.findViewById(R.id.sent_status);

            // Only 1 and 0 are mapped to sent and not sent.
            if(tempWeld.getIsuploaded() == 1){
                sentTextView.setText(getActivity().getString(R.string.sent));
            }else if(tempWeld.getIsuploaded() == 0){
                sentTextView.setText(getActivity().getString(R.string.not_sent));
            }

            TextView dateValueTextView = (TextView) convertView.findViewById(R.id.date_value);
            dateValueTextView.setText(tempWeld.getCreatedDate());

            ImageView imageView = (ImageView) convertView.findViewById(R.id.joint_image);
            dateValueTextView.setText(tempWeld.getCreatedDate());
            getIconImage(imageView, "file://" + tempWeld.getPhotourl());

            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed for the fragment's onCreateOptionsMenu and onOptionsItemSelected to be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.cancel_history:
                getActivity().finish();
                return (true);

            case R.id.select_all:

                // The select_all item swaps with its checked version, and the reload with value 1
                // marks every record.
                itemSelectAllChecked.setVisible(true);
                itemSelectAll.setVisible(false);

                allSelectedValue = 1;
                refreshWeldList();
                return (true);
            case R.id.select_all_checked:

                // Value 2 clears every flag on reload, and getView keeps them cleared until a row
                // is tapped.
                allSelectedValue = 2;
                itemSelectAllChecked.setVisible(false);
                itemSelectAll.setVisible(true);
                refreshWeldList();
                return (true);

            case R.id.delete_history:
                // Select all is disabled in onCreateOptionsMenu and becomes usable only after
                // entering delete mode.
                itemSelectAll.setEnabled(true);

                itemDeleteDone.setVisible(true);
                itemDelete.setVisible(false);


                // The reload redraws all rows with checkboxes now that mdelete is true.
                mdelete = true;
                refreshWeldList();
                return (true);
            case R.id.delete_done:


                deleteByWeldIdsArrayList.clear();
                deleteImageArrayList.clear();
                deleteDatFileArrayList.clear();
                // For example, if rows 0 and 2 are selected and only row 2 has photourl1, the loop
                // collects 2 ids, 3 image paths and 2 data-file paths.
                int weldArraylistSize = weldArraylist.size();
                for (int j = 0; j < weldArraylistSize; j++) {
                    if (weldArraylist.get(j).isSeleted()) {
                        deleteByWeldIdsArrayList.add(weldArraylist.get(j).getId());
                        deleteImageArrayList.add(weldArraylist.get(j).getPhotourl());
                        if (weldArraylist.get(j).getPhotourl1() != null) {
                            deleteImageArrayList.add(weldArraylist.get(j).getPhotourl1());
                        }
                        if (weldArraylist.get(j).getPhotourl2() != null) {
                            deleteImageArrayList.add(weldArraylist.get(j).getPhotourl2());
                        }
                        if (weldArraylist.get(j).getPhotourl3() != null) {
                            deleteImageArrayList.add(weldArraylist.get(j).getPhotourl3());
                        }
                        deleteDatFileArrayList.add(weldArraylist.get(j).getWeldrecorurl());
                    }
                }

                int indexDeleteArrayListSize = deleteByWeldIdsArrayList.size();
                // With nothing selected, a toast is shown and no dialog is opened.
                if (indexDeleteArrayListSize > 0) {
                    DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only the positive button acts; cancelling leaves the records and the
                            // collected lists untouched.
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The database delete receives the image and data-file paths
                                    // together with the ids. saveDATA runs before the reload so
                                    // the refreshed list reflects the deletion.
                                    elreNoDBHelpper.delete_ByWeldID(deleteByWeldIdsArrayList, deleteImageArrayList,deleteDatFileArrayList);
                                    elreNoDBHelpper.saveDATA();
                                    refreshWeldList();
                                    break;
                            }
                        }
                    };
                    Utility.onCreateDialog(getActivity(), onclick, getString(R.string.app_name), getString(R.string.do_you_want_to_delete_selected_items),getString(R.string.yes),getString(R.string.cancel));

                } else {
                    Toast.makeText(getActivity(), "Select atleast one item to delete", Toast.LENGTH_SHORT).show();
                }
                return (true);
            default:
                return (super.onOptionsItemSelected(item));
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflater passed in is replaced by the activity's menu inflater.
        inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.history_menu, menu);

        itemDeleteDone = menu.findItem(R.id.delete_done);
        itemDelete = menu.findItem(R.id.delete_history);
        itemSelectAll = menu.findItem(R.id.select_all);

        // The delete and select-all items are forced visible only when the "deleteStatus" argument
        // equals "delete".
        if ("delete".equals(deleteStatus)) {
            itemDelete.setVisible(true);
            itemSelectAll.setVisible(true);
        }
        // All four item references are used in onOptionsItemSelected; a menu resource without one
        // of these ids leaves a null that throws there.
        itemSelectAllChecked = menu.findItem(R.id.select_all_checked);

        // Select all stays disabled until the delete_history action enables it.
        itemSelectAll.setEnabled(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Decodes a reduced copy of an image file on a background thread and puts it into the given
     * ImageView on the UI thread.
     */
    public class ThumbnailLoader extends AsyncTask<String, Void, Boolean> {
        String imagePath = null;
        ImageView imageView;
        BitmapFactory.Options bmOptions = null;
        Bitmap bitmap = null;

        ThumbnailLoader(String imagePath, ImageView imageView) {
            this.imagePath = imagePath;
            this.imageView = imageView;
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // This is the thumbnail size, in pixels, that the photo is reduced toward.
            int targetW = 100;
            int targetH = 100;

            // Get the dimensions of the bitmap
            bmOptions = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixel memory.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(imagePath, bmOptions);

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

// Determine how much to scale down the image
            int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

// Decode the image file into a Bitmap sized to fill the view
            bmOptions.inJustDecodeBounds = false;
            // The scale factor is the smaller ratio. For a 1600x1200 photo it is min(16, 12) = 12.
            // A photo under 100 pixels on one side gives 0, which the decoder treats as 1, meaning
            // full size.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);
            // The result is always false, and onPostExecute ignores it; only the bitmap field
            // decides the outcome.
            return false;
        }

        protected void onPostExecute(Boolean response) {
            // bitmap is null when decoding fails, and the view is then left unchanged.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
