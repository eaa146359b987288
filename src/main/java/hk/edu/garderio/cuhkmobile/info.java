/*
 * Shows the about and settings screen as a fixed list of twelve rows. Rows 0, 3, 5, 7 and 9 are
 * section headers, and the rows between them hold English and Traditional Chinese, clear cache,
 * the about text, contact, the version and an accessibility badge. Clicks are dispatched by row:
 * choosing the language not in use saves it and restarts the activity, row 4 opens a confirmation
 * that deletes the cache folders and database data, row 8 sends an email, and row 11 opens a web
 * page. Dialogs are built in onCreateDialog, which first lets baseActivity answer the id. Most
 * item rows set a content description that names the row and announces it as a button or link.
 */
package hk.edu.garderio.cuhkmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.edu.garderio.cuhkmobile.exception.StorageException;
import hk.edu.garderio.cuhkmobile.util.Common;
import hk.edu.garderio.cuhkmobile.util.DBManager;
import hk.edu.garderio.cuhkmobile.util.LanguageManager;
import hk.edu.garderio.cuhkmobile.util.SettingsManager;

public class info extends baseActivity {
    /**
     * Dialog ids for this screen. They must differ from every id that baseActivity.onCreateDialog
     * handles, because that method is asked first and its dialog wins.
     */
    private static final int DIALOG_CONFIRM_CLEAR = 0;
    private static final int DIALOG_CLEARED = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ImageView iv = (ImageView) findViewById(R.id.ivInfoBg);
        // Alpha 150 of 255 leaves the background image about 59 percent opaque.
        iv.setAlpha(150);

        ListView lv = (ListView) findViewById(R.id.lvInfo);
        lv.setAdapter(new infoAdapter());
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> aView, View view, int position, long id) {
                // Only the language that is not in use reacts. In English, row 2 switches to
                // Traditional Chinese, while row 1 falls through to the checks below and does
                // nothing.
                final Common.ApplicationLanguage lang = GetApplicationLanguage();
                if (lang == Common.ApplicationLanguage.EN && position == 2) {
                    changeLanguage(true);
                    return;
                }
                if (lang == Common.ApplicationLanguage.TC && position == 1) {
                    changeLanguage(false);
                    return;
                }
                // id is the item id, which getItemId makes equal to the position, so this is row
                // 4, the clear-cache button.
                if (id == 4) {
                    showDialog(DIALOG_CONFIRM_CLEAR);
                } else if (position == 8) {
                    // Row 8 is the contact item.
                    sendEmail();
                } else if (position == 11) {
                    // Row 11 is the badge row; the page opens in whatever app handles the view
                    // intent.
                    final Intent LinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "http://www.webforall.gov.hk/scheme/2016/judgingcriteria/mobile"));
                    startActivity(LinkIntent);
                }
            }
        });
    }

    /**
     * Flips the stored notification setting and shows the new state in the row's checkbox, so a
     * setting that was off turns on and gets the checked image.
     */
    private void toggleNotification(View v) {
        final boolean shouldReceiveNotification = SettingsManager.GetSettingManager().GetReceiveNotification();
        SettingsManager.GetSettingManager().SetReceiveNotification(!shouldReceiveNotification);
        ImageView iv = (ImageView) v.findViewById(R.id.itemImage);
        if (!shouldReceiveNotification)
            iv.setImageResource(R.drawable.ic_info_checkbox_on);
        else
            iv.setImageResource(R.drawable.ic_info_checkbox_off);
    }

    /**
     * Every call inflates a new row, and contentView is overwritten rather than reused because
     * each position has its own layout and content.
     */
    private class infoAdapter extends BaseAdapter {
        public int getCount() {
            // Twelve rows, which must match the cases in getView and the positions tested in the
            // click listener.
            return 12;
        }

        public Object getItem(int index) {
            // Rows carry no data object, so clicks are told apart by position alone.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int index, View contentView, ViewGroup arg2) {
            TextView tv = null;
            // Application context used to read the strings for the rows' descriptions.
            final Context context = CUHKMobileApp.GetContext();
            switch (index) {
                case 0:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.section_header, null);
                    ((TextView)contentView.findViewById(R.id.tvSectionHeader)).setText(R.string.about_lang_header);
                    break;
                case 1:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    String str = "English";
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    tv.setText(str);
                    final ImageView iv = (ImageView) contentView.findViewById(R.id.itemImage);
                    iv.setVisibility(View.VISIBLE);
                    // Only the language in use gets the checked image, and its description becomes
                    // the label, then the about_selected string, then the Button string.
                    if (GetApplicationLanguage() == Common.ApplicationLanguage.EN) {
                        iv.setImageResource(R.drawable.ic_info_checkbox_on);
                        str += " " + context.getString(R.string.about_selected);
                    }
                    str += " " + context.getString(R.string.Button);
                    // Accessibility services read this description for the row.
                    contentView.setContentDescription(str);
                    break;
                case 2:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    // Label of the Traditional Chinese row, which gets the checked image when TC
                    // is in use.
                    str = "\u4e2d\u6587";
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    tv.setText(str);
                    final ImageView iv2 = (ImageView) contentView.findViewById(R.id.itemImage);
                    iv2.setVisibility(View.VISIBLE);
                    if (GetApplicationLanguage() == Common.ApplicationLanguage.TC) {
                        iv2.setImageResource(R.drawable.ic_info_checkbox_on);
                        str += " " + context.getString(R.string.about_selected);
                    }
                    str += " " + context.getString(R.string.Button);
                    contentView.setContentDescription(str);
                    break;
                case 3:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.section_header, null);
                    ((TextView)contentView.findViewById(R.id.tvSectionHeader)).setText(R.string.about_clear_cache);
                    break;
                case 4:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    tv.setText(R.string.about_clear_cache);
                    // The description repeats the title and marks the row as a button.
                    str = context.getString(R.string.about_clear_cache);
                    str += " " + context.getString(R.string.Button);
                    contentView.setContentDescription(str);
                    break;
                case 5:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.section_header, null);
                    ((TextView)contentView.findViewById(R.id.tvSectionHeader)).setText(R.string.about_CUHK_header);
                    break;
                case 6:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    // This row sets no content description, and the click listener does nothing
                    // for it.
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    tv.setText(R.string.about_CUHK);
                    break;
                case 7:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.section_header, null);
                    ((TextView)contentView.findViewById(R.id.tvSectionHeader)).setText(R.string.about_contact_us_header);
                    break;
                case 8:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    tv.setText(R.string.about_contact_us_text);
                    str = context.getString(R.string.about_contact_us_text);
                    str += " " + context.getString(R.string.Button);
                    contentView.setContentDescription(str);
                    break;
                case 9:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.section_header, null);
                    ((TextView)contentView.findViewById(R.id.tvSectionHeader)).setText(R.string.about_version_header);
                    break;
                case 10:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    tv = (TextView) contentView.findViewById(R.id.itemTitle);
                    PackageInfo info = null;
                    try {
                        info = getPackageManager().getPackageInfo(getPackageName(), 0);
                        tv.setText(info.versionName + "\n\n" + getString(R.string.about_copyright) +
                                "\n\n" + getString(R.string.about_accessibility_statement));
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    break;
                case 11:
                    contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.infoitem, null);
                    // The badge row shows only the image; GONE hides the title so it takes no
                    // space.
                    contentView.findViewById(R.id.itemTitle).setVisibility(View.GONE);
                    ImageView iv3 = (ImageView)contentView.findViewById(R.id.itemImage);
                    iv3.setVisibility(View.VISIBLE);
                    // Move the badge image to the left side of the row
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv3.getLayoutParams();
                    // A rule value of 0 removes the right alignment so the image is not tied to
                    // both parent edges, and the nonzero value below turns left alignment on.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    iv3.setLayoutParams(params);
                    iv3.setImageResource(R.drawable.wars_triple_gold_mobile_2022_2023);
                    // Described as a link, since tapping the row opens the web page.
                    contentView.setContentDescription(getString(R.string.about_wars) + " " + getString(R.string.Link));
                    break;
                default:
                    // Positions past 11 never occur because getCount is 12.
                    return null;
            }

            return contentView;
        }
    }

    private void changeLanguage(boolean toTraditional) {
        // The choice is both saved in SettingsManager and applied through LanguageManager, with
        // the code "zh-TW" or "en".
        if (toTraditional) {
            SettingsManager.GetSettingManager().SetLanguage("zh-TW");
            LanguageManager.getLanguageManager().setLanguage("zh-TW");
        }
        else {
            SettingsManager.GetSettingManager().SetLanguage("en");
            LanguageManager.getLanguageManager().setLanguage("en");
        }

        // finish followed by startActivity replaces this screen with a new instance, so every row
        // is built again in the new language.
        finish();
        startActivity(new Intent(info.this, info.class));
    }

    /**
     * Deletes the cache folder, then the external storage root folder, then clears DBManager data.
     * A StorageException skips the remaining steps and the confirmation dialog, and shows the
     * storage error instead.
     */
    private void clearCache(){
        try {
            Common.DeleteFolder(this.getCacheDir());
            Common.DeleteFolder(Common.GetExternalStorageRootFolder());
            DBManager.GetDBManager().ClearData();
            showDialog(DIALOG_CLEARED);
        } catch (StorageException e) {
            e.printStackTrace();
            showDialog(DIALOG_STORAGE_ERROR);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // baseActivity gets the first chance, and a non-null dialog from it is returned unchanged.
        Dialog ret = super.onCreateDialog(id);

        if(ret != null)
            return ret;


        if (id == DIALOG_CONFIRM_CLEAR) {
            return new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.about_confirm_clear_cache))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Yes runs clearCache, which then shows DIALOG_CLEARED or the storage
                            // error.
                            clearCache();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // No discards the confirmation dialog, so the next tap on row 4 builds
                            // it afresh.
                            removeDialog(DIALOG_CONFIRM_CLEAR);
                        }
                    }).create();
        } else if (id == DIALOG_CLEARED) {


            // OK with a null listener only dismisses the dialog.
            return new AlertDialog.Builder(this).setTitle(R.string.app_name)
                    .setMessage(getString(R.string.about_clear_cache_msg)).setPositiveButton(android.R.string.ok, null).create();
        }
        // ret is null here, which is the result for an id that neither class handles.
        return ret;
    }
}
