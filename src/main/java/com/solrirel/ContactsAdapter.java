/*
 * Backs a list of Contact rows shown inside a Fragment. Each row shows the contact's name in a
 * font loaded from assets, plus a thumbnail. A row offers tap-through to a quote dialog, an image
 * viewer, an edit screen and a confirmed delete. Thumbnails come either from bundled assets or
 * through BitmapLoader. Deletion casts the fragment to ContactSearchFragment and runs
 * removeContact on a new background thread.
 */
package com.solrirel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import com.briletix.adfalcon.android.sdk.images.BitmapLoader;

public class ContactsAdapter extends BaseAdapter {
	 
    private Fragment fragment;
	private ArrayList<Contact> items;
    /**
     * Static, so each new adapter replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater=null;
    private BitmapLoader imageLoader; 
    Context context;
   
    Typeface typeface;
     
    public ContactsAdapter(Fragment fragment, ArrayList<Contact> contacts) {
        this.fragment=fragment;
        items=contacts;
        // The fragment must already be attached to an activity, because that activity supplies the
        // context, the assets and the inflater.
        context = fragment.getActivity();
        imageLoader = BitmapLoader.getInstance();
        inflater = ( LayoutInflater )context.
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                
    }
 
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int position) {
        // Returns the position, not the Contact, so callers must index items themselves to get the
        // data.
        return position;
    }
 
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so listeners and the
        // typeface are also rebuilt for each row.
        View rowView=inflater.inflate(R.layout.unlist_list_row,
        		null);
        final TextView nameView=(TextView) rowView.findViewById(R.id.text);
        nameView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent in=new Intent(fragment.getActivity().getApplicationContext(),QuoteDialogActivity.class);
				// The tag is set from contact.name further down, before any click can happen, so
				// this reads the contact's name.
				in.putExtra("txt_main_search", nameView.getTag().toString());
				in.putExtra("Quote", items.get(position));
				fragment.startActivity(in);   
				
			}
		});
        // The font is loaded from assets again on every getView call.
        typeface = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/vijaya.ttf");
        nameView.setTypeface(typeface);
        ImageView picThumb=(ImageView) rowView.findViewById(R.id.picture);
    	final Contact contact=items.get(position);
    	nameView.setText(contact.name);
    	nameView.setTag(contact.name);
        // Only the exact string "1" loads a bundled picture from contacts_pics/. Any other value
        // goes through the BitmapLoader, and only when picture is non-null.
        if("1".equals(contact.fromAssets))
		{
			AssetManager assetManager = context.getAssets(); 
			InputStream ims = null;
			try {
				// If open fails, ims stays null. decodeStream(null) then returns null, which
				// leaves the thumbnail empty.
				ims = assetManager.open("contacts_pics/" + contact.picture);
			} catch (IOException e) {
				Log.e("assets", assetManager.toString() );
				e.printStackTrace();
			}
		    picThumb.setImageBitmap(BitmapFactory.decodeStream(ims));
		    try { if (ims != null) ims.close(); } catch (IOException e) { e.printStackTrace(); }
		}	
    	else if(contact.picture != null)
    	{	
	    	// An empty picture string is still handed to the loader, but only a non-empty one gets
	    	// the image-viewer click handler.
	    	imageLoader.loadImage(contact.picture, picThumb);
    		if(!contact.picture.equalsIgnoreCase(""))
    			picThumb.setOnClickListener(new View.OnClickListener() {
				
					public void onClick(View v) {
						Intent in=new Intent(fragment.getActivity().getApplicationContext(),ImageViewerDialogActivity.class);
						in.putExtra("i_p", contact.picture);
						fragment.startActivity(in);   
					}
				});
    	}
        
		Button btnedit = (Button) rowView.findViewById(R.id.btnedit);
		btnedit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent in = new Intent(context, Add_Edit_User_Profile_Activity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra("behavior", "edit");
				in.putExtra("selected_id", contact.id);
				fragment.startActivity(in);
			}
		});
		
		Button btnremove = (Button) rowView.findViewById(R.id.btnremove);
		btnremove.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v) 
			{
				LayoutInflater factory = LayoutInflater.from(fragment.getActivity().getApplicationContext());
	    		final String name = contact.name;
				// Inflated with the application context and no parent, then used as the body of
				// the confirmation dialog.
				final View textEntryView = factory.inflate(R.layout.delete_name_layout, null);
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(fragment.getActivity());
			    alertDlg.setIcon(R.drawable.icon)
			    .setTitle(fragment.getResources().getString(R.string.please_confirm))
			    .setView(textEntryView)
			    .setNegativeButton(fragment.getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
			        // No does nothing beyond the dismissal AlertDialog performs after either
			        // button.
			        public void onClick(DialogInterface dialog, int whichButton)
			        { 
			        }
			    })
			    .setPositiveButton(fragment.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
		
			        public void onClick(DialogInterface dialog, int whichButton)
			        { 
			        	// removeContact runs off the UI thread. Any exception it throws, including
			        	// a failed cast of the fragment, is only printed.
			        	new Thread(new Runnable() 
			        	{
			    			public void run() 
			    			{
			    				try 
			    				{
			    					((ContactSearchFragment)fragment).removeContact(contact.id, name, "");	
			    				} catch (Exception e) 
			    				{
			    					e.printStackTrace();
			    				}
			    			}
			    		}).start();
			        	
			        }
			    });
			    AlertDialog dialog  = alertDlg.create(); 
		        dialog.show(); 
			}
			 
		});		        
        return rowView;
    }
}
