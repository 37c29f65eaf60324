/*
 * Lets a logged-in user write a titled comment with a star rating for one document, which is named
 * by the intent extra "document_name". onStart asks for a login each time the screen starts, and a
 * refused login closes it. onAdd checks the input, builds a Comment and passes it to
 * InteractorComm.add. On success it clears what Retriever holds for the document, returns
 * RESULT_OK and closes.
 */
package it.zalrotia.mylib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Comment;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Retriever;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorComm;
import it.zalrotia.mylib.util.Network;

public class ACommentInsert extends MSActivity {
	String docName;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_insert);

		docName = getIntent().getStringExtra("document_name");
		// Without a document name the comment would have no target, so creation fails at once
		// instead.
		if (docName == null)
			throw new IllegalArgumentException("Document name is not present");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Placed in onStart rather than onCreate, so the login check runs again each time the
		// screen returns to the foreground.
		Credentials.doLogin(this);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		}
	}

	public void onAdd(final View view) {
		// The checks run in order (network, title, body), and the first one that fails shows a
		// toast and stops.
		if (!Network.checkStatus(this)) {
			Talk.sToast(this, R.string.noConnection);
			return;
		}
		final EditText et1 = (EditText) findView(R.id.title);
		final String titolo = et1.getText().toString();
		if (Strings.isBlank(titolo)) {
			Talk.sToast(this, R.string.comment_add_missing_title);
			return;
		}
		final EditText et2 = (EditText) findView(R.id.body);
		final String body = et2.getText().toString();
		if (Strings.isBlank(body)) {
			Talk.sToast(this, R.string.comment_add_missing_body);
			return;
		}
		final RatingBar star = (RatingBar) findView(R.id.ratingBar);
		// The cast drops the fraction, so a rating of 3.5 stars is sent as 3.
		final Integer stars = (int) star.getRating();

		final Comment c = new Comment();
		c.setTitolo(titolo);
		c.setCommento(body);
		c.setRating(stars);

		final Dialog dialog= ProgressDialog.show(this, "", getString(R.string.wait));
		final InteractorComm interactor = new InteractorComm(this);
		interactor.add(docName, c, new Response() {
			@Override
			public void run(final boolean result, final String message) {
				dialog.dismiss();
				if (result) {
					// Clears what Retriever holds for this document, so later reads don't reuse
					// data from before the new comment.
					Retriever.forget(docName);
					Talk.sToast(ACommentInsert.this, R.string.comment_add_success);
					// RESULT_OK tells the calling screen that a comment was added.
					ACommentInsert.this.setResult(android.app.Activity.RESULT_OK);
					finish();
				} else {
					// On failure the screen and its input stay, so the user can retry.
					Talk.lToast(ACommentInsert.this, R.string.comment_add_failure);
				}
			}
		});
	}

	public void onBack(final View view) {
		onBackPressed();
	}
}
