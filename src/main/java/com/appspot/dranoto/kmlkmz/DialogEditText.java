/*
 * Shows a title-less dialog with the icon, a message and an EditText prefilled with name. Its
 * button, labelled with buttonText, reports the edited text and the unchanged title to the
 * ReadyListener and then dismisses. Passing title back lets one listener shared by several such
 * dialogs tell which one answered.
 */
package com.appspot.dranoto.kmlkmz;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogEditText extends Dialog {

	private Drawable mDrawable = null;

	private EditText etName;
	
	private String name;
	private String title;
	private String message;
	private String buttonText;
	private ReadyListener readyListener;

	public DialogEditText(Context context, String name, String title, String message, 
			String buttonText, ReadyListener readyListener) {

		super(context);
		this.name = name;
		this.readyListener = readyListener;
		
		this.title = title;
		this.message = message;
		this.buttonText = buttonText;
		
		mDrawable = context.getResources().getDrawable(R.drawable.icon);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_edit_text);
		setTitle(title); 

		Button buttonOK = (Button) findViewById(R.id.button_ok);
		buttonOK.setText(buttonText);
        buttonOK.setOnClickListener(new OKListener());
		buttonOK.setVisibility(View.VISIBLE);
        
        // Kept in a field because OKListener reads it at click time, long after onCreate returns.
        etName = (EditText)findViewById(R.id.edit_text);
        etName.setText(name);
        
		ImageView iv = (ImageView) findViewById(R.id.search_image);
		iv.setImageDrawable(mDrawable);

		TextView messageBottom = (TextView) findViewById(R.id.message_text_top);
		messageBottom.setText(message); 
	}
    
    private class OKListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View view) {
            // String.valueOf turns the Editable into its current text; the listener runs before
            // dismiss, so it sees the dialog still showing.
            readyListener.ready(String.valueOf(etName.getText()), title);
            dismiss();
        }
    }
    
    public interface ReadyListener {
        public void ready(String name, String title);
    }
}
