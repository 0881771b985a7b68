/*
 * Attachment describing a poll by its question, oid and pid. It can be rebuilt from a Parcel,
 * written to a DataOutputStream, shown as a compact list row, or expanded into a PollAttachView
 * that loads its own data.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitix.androidgvnu.ui.FlowLayout;

import java.io.DataOutputStream;
import java.io.IOException;

public class PollAttachment extends Attachment
{
    public int oid, pid;
	public String question;
	
	public PollAttachment(String _question, int _oid, int _pid){
		question=_question;
		oid = _oid;
		pid = _pid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (question, oid, pid) must match the read order in CREATOR.
		dest.writeString(question);
		dest.writeInt(oid);
		dest.writeInt(pid);
	}

	
	public View getFullView(Context context){
		// loadData is started right away so the full view fills itself once it is attached.
		PollAttachView pv=new PollAttachView(context, oid, pid);
		pv.loadData();
		return pv;
	}
	
	public View getViewForList(Context context, View reuse){
		if(reuse==null)
			reuse=getReusableView(context, "common");
		((ImageView)reuse.findViewById(R.id.attach_icon)).setImageResource(R.drawable.ic_attach_poll);
		((TextView)reuse.findViewById(R.id.attach_title)).setText(question);
		((TextView)reuse.findViewById(R.id.attach_subtitle)).setText(R.string.attach_poll);
		// Clearing the listener matters when a reused row still carries another attachment's click
		// handling.
		reuse.setOnClickListener(null);
		reuse.setClickable(false);
		return reuse;
	}
	
	@Override
	public void serialize(DataOutputStream os) throws IOException {
		// The leading int marks the record as a poll, and the fields after it follow the same
		// order as the parcel.
		os.writeInt(4); //type
		os.writeUTF(question);
		os.writeInt(oid);
		os.writeInt(pid);
	}
	
	@Override
	public String toString(){
		// For example, oid -5 and pid 12 give "poll-5_12".
		return "poll"+oid+"_"+pid;
	}

	public static final Parcelable.Creator<PollAttachment> CREATOR=new Creator<PollAttachment>(){

		@Override
		public PollAttachment createFromParcel(Parcel in){
			// Java evaluates arguments left to right, so the first readInt becomes oid and the
			// second pid.
			return new PollAttachment(in.readString(), in.readInt(), in.readInt());
		}

		@Override
		public PollAttachment[] newArray(int size){
			return new PollAttachment[size];
		}};

	@Override
	public FlowLayout.LayoutParams getViewLayoutParams(){
		FlowLayout.LayoutParams lp=new FlowLayout.LayoutParams();
		lp.width=ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height=Global.scale(54);
		return lp;
	}
}
