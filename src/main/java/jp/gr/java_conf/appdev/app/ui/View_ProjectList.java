/*
 * Builds and runs a screen that lists the download projects held by the app data's download
 * project manager. initCtrl lays out a title, the list, a row with a start/stop button and an
 * add-new button, and an optional ad strip, then calls updateList. updateList attaches a fresh
 * ListAdapter over the manager's item list and sets two handlers: a tap opens the item's result
 * file, and a long press opens a four-action menu. Each row view gets mListenerUpdateItem, which
 * writes the enable flag back into the manager's item and redraws the list. A long press stores
 * mCurrentItemIndex and mCurrentItem, and the menu actions read them later.
 */
package jp.gr.java_conf.appdev.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.gr.java_conf.appdev.app.functions.AppStatics;
import jp.gr.java_conf.appdev.app.functions.AppTools;
import jp.gr.java_conf.appdev.app.functions.DownloadProjectMgr.DownloadItem;
import jp.gr.java_conf.appdev.app.functions.ToolIntent;
import jp.gr.java_conf.appdev.app.htmldownload.R;
import jp.gr.java_conf.appdev.app.main.AppData;
import jp.gr.java_conf.appdev.app.main.MainActivity;
import jp.gr.java_conf.appdev.tools.ToolDbg;
import jp.gr.java_conf.appdev.tools.ToolFilePath;
import jp.gr.java_conf.appdev.tools.Tools;

public class View_ProjectList extends ViewBase
{
	/**
	 * Set only by initCtrl, so it is null before the layout exists; setTitleText checks for that
	 * before writing.
	 */
	private TextView 		mTextViewTitle 	= null;
	private ListView 		mListView		= null;
	
	/**
	 * Both are set on a long press, the index first in the long-click handler and the item in
	 * showSubMenu; the index stays -1 until the first long press.
	 */
	private DownloadItem	mCurrentItem = null;
	private int 			mCurrentItemIndex = -1;
	
	/**
	 * Its label is switched between start and stop by updateCtrlState.
	 */
	private Button			mButtonPlay		= null;
	private Button			mButtonOpen		= null;
	
	/**
	 * Handed to every row view built in getView. It looks the item up through the manager and only
	 * changes mEnable when that lookup returns an item, then redraws the rows and the count title
	 * through invalidateList.
	 */
	ViewListItem.OnUpdateImteListener	mListenerUpdateItem = new ViewListItem.OnUpdateImteListener(){

		@Override
		public void update(int id, int itemtype, boolean enable)
		{
			ToolDbg.logout("update "+id+" "+itemtype);
			if(mAppData!=null){
				DownloadItem item = mAppData.getDownloadProjectMgr().get(id);
				if(item!=null){
					item.mEnable = enable;
					invalidateList();
				}
			}
		}
	};
	
	
	public View_ProjectList(Context context,int viewid,AppData appData)
	{
		super(context, viewid,appData);
	}

	/********************************
	 * UIの初期化
	 * ********************************/
	public boolean initCtrl()
	{
		// If the base setup fails, no child views are built and mListView stays null.
		if(super.initCtrl()==false){
			return false;
		}
        MainActivity 		mainact = mAppData.getMainActivity();
        LinearLayout 		viewall = this.getClientView();
        
        viewall.setLayoutParams(	new LinearLayout.LayoutParams(
	                LayoutParams.FILL_PARENT,
	                LayoutParams.FILL_PARENT));
        viewall.setOrientation(LinearLayout.VERTICAL);
        viewall.setBackgroundColor(AppStatics.COLOR_BASE);
        viewall.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        
		{	// マージン
            FrameLayout viewframe = new FrameLayout(mainact);
            viewframe.setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            								LayoutParams.FILL_PARENT,
            								LayoutParams.FILL_PARENT
            								);
            params.setMargins(0, 0, 0, 0);
            viewframe.setLayoutParams(params);
            viewall.addView(viewframe);
            
            {
		        LinearLayout viewwrapper = new LinearLayout(mainact);
		        viewwrapper.setBackgroundColor(AppStatics.COLOR_BASE);
		        viewwrapper.setOrientation(LinearLayout.VERTICAL);
		        viewwrapper.setGravity(Gravity.TOP);
		        LinearLayout.LayoutParams wraplayoutparam = new LinearLayout.LayoutParams(
		        				LayoutParams.FILL_PARENT,
		        				LayoutParams.FILL_PARENT);
		        wraplayoutparam.setMargins(0, 0, 0, 0);
		        viewwrapper.setLayoutParams(wraplayoutparam);
		        viewframe.addView(viewwrapper);
		        
		        mTextViewTitle = UISubFunc.addTitle(mainact, viewwrapper, "", 10);
		        ListView listview = new ListView(mainact);
		        listview.setBackgroundColor(Color.WHITE);
		        LinearLayout.LayoutParams listlayoutparam = new LinearLayout.LayoutParams(
		        							LayoutParams.FILL_PARENT,
		        							LayoutParams.FILL_PARENT);
		        listlayoutparam.setMargins(0, 0, 0, 0);
		        // The list and the button row share the leftover height in the ratio 100000:10.
		        // The list therefore takes almost all of it, and the buttons get about one
		        // ten-thousandth beyond their wrapped height.
		        listlayoutparam.weight = 100000.0f;
		        listview.setLayoutParams(listlayoutparam);
		        viewwrapper.addView(listview);
		        listview.setScrollingCacheEnabled(false);
		        
		        mListView = listview;
		        
		        LinearLayout layoutlower = new LinearLayout(mainact);
		        layoutlower.setBackgroundColor(AppStatics.COLOR_BASE);
		        layoutlower.setOrientation(LinearLayout.HORIZONTAL);
		        layoutlower.setGravity(Gravity.CENTER);
		        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
		                LayoutParams.FILL_PARENT,
		                LayoutParams.WRAP_CONTENT);
		        param.setMargins(0, 0, 0, 0);
		        param.weight = 10;
		        layoutlower.setLayoutParams(param);
		        viewwrapper.addView(layoutlower);
		        
		        {
			        {
			        	Button button = new Button(mainact);
			        	button.setText(R.string.text_start_download);
			        	button.setOnClickListener(new Button.OnClickListener(){
							@Override
							public void onClick(View v) {
								if(mAppData!=null){
									// The button label is not changed here; it follows the
									// execution state through updateCtrlState.
									mAppData.sendCommand(AppStatics.COMMAND_DOWNLOAD_STARTSTOP,-1,0);
								}
							}
						});
				        LinearLayout.LayoutParams paramctrl = new 
				        				LinearLayout.LayoutParams(
				                        LayoutParams.FILL_PARENT,
				                        LayoutParams.WRAP_CONTENT);
				        paramctrl.setMargins(5, 2, 2, 0);
				        // Both buttons have weight 1, so they split the row width evenly. Their
				        // margins are 5 on the outer edges and 2 between them.
				        paramctrl.weight = 1;
				        button.setLayoutParams(paramctrl);
				        layoutlower.addView(button);	
				        mButtonPlay = button;
			        }
			        {
			        	Button button = new Button(mainact);
			        	button.setText(R.string.text_addnew);
			        	button.setOnClickListener(new Button.OnClickListener(){
							@Override
							public void onClick(View v) {
								if(mAppData!=null){
									mAppData.sendCommand(AppStatics.COMMAND_ADD_NEW_URL);
								}
							}
						});
				        LinearLayout.LayoutParams paramctrl = new 
				        				LinearLayout.LayoutParams(
				                        LayoutParams.FILL_PARENT,
				                        LayoutParams.WRAP_CONTENT);
				        paramctrl.setMargins(2, 2, 5, 0);
				        paramctrl.weight = 1;
				        button.setLayoutParams(paramctrl);
				        layoutlower.addView(button);	
				        mButtonOpen = button;
			        }
		        };
		        
	    		if(mAppData.getAdMgr()!=null)
	    		{
	    	        LinearLayout layoutad = new LinearLayout(mainact);
	    	        layoutad.setBackgroundColor(AppStatics.COLOR_BASE);
	    	        layoutad.setOrientation(LinearLayout.HORIZONTAL);
	    	        layoutad.setGravity(Gravity.CENTER|Gravity.BOTTOM);
	    	    	// Converts the ad height to pixels with the scaled density and adds 7,
	    	    	// truncating the result. For example, 50 × 2.0 + 7 gives 107. A result of zero
	    	    	// or less falls back to wrapping the content.
	    	    	int heightad = (int)(mAppData.getAdMgr().getAdHeight() * mAppData.getScaledDensity() + 7.0f);
	    			if(heightad<=0){
	        			heightad = LinearLayout.LayoutParams.WRAP_CONTENT;
	        		}
	    	        LinearLayout.LayoutParams paramad = 
	    	        		new LinearLayout.LayoutParams(
	    	                LayoutParams.FILL_PARENT,
	    	                heightad);
	    	        paramad.setMargins(0, 0, 0, 0);
	    	        // Weight 0 keeps the ad strip at its computed height and takes no share of the
	    	        // extra space.
	    	        paramad.weight = 0;
	    	        layoutad.setLayoutParams(paramad);
	    	        viewwrapper.addView(layoutad);
	    		
					mAppData.getAdMgr().add(mAppData.getMainActivity(), layoutad);
					mAppData.getAdMgr().update(1L);
	    		}
        	}
		}
		// Fills the list and the count title right after the layout is built, so the first display
		// is already populated.
		this.updateList();
		
		return true;
	}
    
	/**
	 * Rebuilds the adapter and re-sets both click handlers on every call. It returns 0 both when
	 * it exits early and when it succeeds.
	 */
	public int updateList()
	{
		ToolDbg.logout("updateList");
		if(mListView==null||mAppData==null||
			mAppData.getDownloadProjectMgr()==null){
			return 0;
		}
		mListView.setAdapter(null);
		ToolDbg.logout("updateList   -1");

		ToolDbg.logout("updateList   -2");
		ToolDbg.logout("updateList   -3");

		// ArrayAdapter keeps a reference to the list it is given. Changes the manager makes to
		// items in that list therefore appear after notifyDataSetChanged, with no need to rebuild
		// the adapter.
		ListAdapter arrayadapter = new ListAdapter(getContext(),mAppData.getDownloadProjectMgr().getDownloadItemList());    	
		mListView.setAdapter(arrayadapter);
		
		
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		ToolDbg.logout("updateList   -5");
		
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		        // A tap does nothing while an execution is running or when the result file does
		        // not exist yet.
		        DownloadItem item = (DownloadItem)parent.getItemAtPosition(position);
		        if(item!=null){
		        	if(mAppData!=null&&!mAppData.isExecuting()){
		        		if(ToolFilePath.isExist(item.mResultFilePath)){
		        			mAppData.sendCommand(AppStatics.COMMAND_SHOW_APPWEBVIEW,0,0,item.mResultFilePath,0);
		        		}
		        	}
		        }
			}
		}); 
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,	int position, 	long id) {
				// The long press is always consumed, even when ignored during an execution, so no
				// tap fires after it.
				if(mAppData!=null&&!mAppData.isExecuting()){
			        DownloadItem item = (DownloadItem)parent.getItemAtPosition(position);
			        // The position is stored before the menu opens, because the menu's actions run
			        // later and read it back.
			        mCurrentItemIndex = position;
			        showSubMenu(item);
				}
				return true;
			}
		});				
		
		ToolDbg.logout("updateList   -7");
		
		this.updateCtrls();
		
		return 0;
	}
	

	/**
	 * Redraws the rows from the current adapter without rebuilding it, then refreshes the count
	 * title. Before updateList has attached an adapter, only the title is refreshed.
	 */
	public void invalidateList()
	{
		ToolDbg.logout("invalidateList");
		if(mListView!=null){
			ListAdapter adapter = (ListAdapter)mListView.getAdapter();
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
		setTitleText(null);
	}
	
	public void updateCtrls()
	{
		setTitleText(null);
	}

	/**
	 * The resource id 0 is never used, because getView builds every row itself.
	 */
	class ListAdapter extends ArrayAdapter<DownloadItem>
	{
		public ListAdapter(Context context,List<DownloadItem> objects) {
			super(context,0,objects);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			DownloadItem item = getItem(position);
			ViewListItem view_li = null;
			if(item!=null){
				ToolDbg.logout("getView");
				// A new row view is made on every call and convertView is never reused, so each
				// row shows the item's current state and enable flag.
				view_li = new ViewListItem(mAppData.getMainActivity(),mAppData,50,position,item.mState,item.mEnable,mListenerUpdateItem);
				// When the item is null, the incoming convertView is returned unchanged.
				convertView = view_li;
				TextView titletext = view_li.getTextView(0);
				TextView statustext = view_li.getTextView(1);
				if(titletext!=null){
					// Falls back to the URL when the title is null or empty.
					String title = item.mTitle!=null&&item.mTitle.length()>0?item.mTitle:item.mUrl;
					titletext.setText(title);
				}
				
				if(statustext!=null){
					String text = null;
					switch(item.mState){
						case DownloadItem.STATE_DOWNLOADING:
							text=mAppData.getString(R.string.msg_downloading);						
							break;
						// Failed and stopped items show the same failure message.
						case DownloadItem.STATE_FAIL:
						case DownloadItem.STATE_STOPPED:
						{
							text = mAppData.getString(R.string.msg_fail_download);
							break;
						}
						case DownloadItem.STATE_COMPLETE:
						{
							// Completed items show the update time and the downloaded size on one
							// line, separated by two spaces.
							text = mAppData.getString(R.string.msg_updatetime) + 
									AppTools.getTimeString(mAppData.getMainActivity(),item.mUpdateTime) + 
									"  "+mAppData.getString(R.string.msg_downloadedsize) + 
									Tools.getDiskSizeString(item.mSizeDownloaded);
							break;
						}
						default:
							break;
					};
					// Any other state shows an empty status line instead of leaving the old text.
					if(text==null){text="";}
					statustext.setText(text);
				}
			}
			return convertView;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Every row is clickable and long-clickable.
			return true;
		}	
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
	}
	
	
	
	
	/**
	 * Always returns false, and the long-click handler ignores the result. The chosen action runs
	 * later, in the dialog callback.
	 */
	private boolean showSubMenu(DownloadItem item)
	{
		Context context = this.getContext();
		if(context==null||item==null){return false;}
		mCurrentItem = item;
		// The order of these labels sets the menu indexes the switch below depends on: 0 clears
		// downloaded files, 1 deletes the item, 2 opens the item's settings, 3 opens the
		// downloaded HTML.
		String[] items = new String[]{
				Tools.getResString(R.string.text_delete_downloaded_files, mAppData.getMainActivity()),
				Tools.getResString(R.string.text_delete_item, mAppData.getMainActivity()),
				Tools.getResString(R.string.text_item_settig, mAppData.getMainActivity()),
				Tools.getResString(R.string.text_item_downloadedhtml_open, mAppData.getMainActivity())
				};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        // Here item is the chosen menu index, which shadows the DownloadItem parameter. The
	        // actions read mCurrentItem instead.
	        public void onClick(DialogInterface dialog, int item) {
	            ToolDbg.logout("onClick -> "+item);
	            switch(item){
	            	case 0:
	            	{
	            		if(mAppData!=null){
	            			// The stored list position is passed as both of the last two
	            			// arguments, so the action names one row.
	            			mAppData.getAppThreadFuncMgr().start(AppStatics.APPTHREADFUNC_CLEAR_FILE,
	            					0,mCurrentItemIndex,mCurrentItemIndex);
	            		}
	            		break;
	            	}
	            	case 1:
	            	{
	            		if(mAppData!=null){
	            			// Uses the same position-based arguments as clearing files.
	            			mAppData.getAppThreadFuncMgr().start(AppStatics.APPTHREADFUNC_DELETE_ITEM,
	            					0,mCurrentItemIndex,mCurrentItemIndex);
	            		}
	            		break;
	            	}
	            	case 2:
	            	{
	            		if(mAppData!=null){
	            			// Passes the item object stored by showSubMenu rather than the
	            			// position.
	            			mAppData.showUrlProperty(mCurrentItem);
	            		}
	    				break;
	            	}
	            	case 3:
	            	{
	            		if(mAppData!=null){
	            			boolean result = false;
	    					// The file is handed to executeFile only when it exists. A missing
	    					// file or a false result from executeFile shows the error toast.
	    					if(ToolFilePath.isExist(mCurrentItem.mResultFilePath)){
								result = ToolIntent.executeFile(mAppData.getMainActivity(), mCurrentItem.mResultFilePath);
							}	
							if(!result){
								Tools.showToast(R.string.msg_error_open_downloadedhtml, mAppData.getMainActivity());
							}
						}
						break;
	            	}
				}
	        }
	    });
	    builder.show();
		return false;
	}

	
	/**
	 * True shows the stop label and false the start label. Nothing is done when the layout has not
	 * been built.
	 */
	public void updateCtrlState(boolean isexec)
	{
		if(mButtonPlay!=null){
			mButtonPlay.setText(isexec?R.string.text_stop_download:R.string.text_start_download);
		}
	}
	
    /**
     * A null argument means "show the item count". For example, with 3 items the title becomes
     * "3", two spaces, then the items label. A non-null string is shown as given.
     */
    public void setTitleText(String str)
    {
		if(mTextViewTitle!=null){
			if(str==null&&mAppData!=null){
				str = ""+mAppData.getDownloadProjectMgr().getDownloadItemList()
					.size() + 
					"  "+mAppData.getString(R.string.text_items);
			}
			mTextViewTitle.setText(str);
		}	
    }
	

	
}
