/*
 * Builds share text from two string resources joined by a space and opens the system app chooser
 * with a caption resource as its title.
 */
package sts.molodezhka.social;

import android.content.Context;
import android.content.Intent;

import sts.molodezhka.R;

public class SendTextSocial {

	private Context ctx;
	
	public SendTextSocial(Context context) {
		ctx = context;
	}
	
	/**
	 * Открывает диалоговое окно с выбором приложений из которых можно поделиться
	 */
	public void showShareDialog(){
		
		String shareText = ctx.getResources().getString(R.string.share_text) + " " + ctx.getResources().getString(R.string.shared_link);
		String caption = ctx.getResources().getString(R.string.share_caption);
		
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");
        // createChooser makes the user pick an app each time, instead of a remembered default.
        ctx.startActivity(Intent.createChooser(sendIntent, caption));      
	}	
}
