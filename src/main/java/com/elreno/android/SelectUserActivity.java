/*
 * Lets the person choose a supervisor or user login; either button opens PinActivity with a
 * "login" extra of "supervisor" or "user".
 */
package com.elreno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectUserActivity extends Activity implements View.OnClickListener
{

	private Button supervisorButton,userButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_user_layout);
		
		supervisorButton=(Button) findViewById(R.id.supervisorButton);
		supervisorButton.setOnClickListener(this);
		userButton=(Button) findViewById(R.id.userButton);
		userButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by comparing the clicked view's id with each button's id.
		if(v.getId()==supervisorButton.getId())
		{
			startActivity(new Intent(SelectUserActivity.this,
					PinActivity.class).putExtra("login", "supervisor"));
		}
		else if(v.getId()==userButton.getId())
		{
			startActivity(new Intent(SelectUserActivity.this,
					PinActivity.class).putExtra("login", "user"));
		}
		
	}
}
