/*
 * Loads a verse's stored note before building the dialog, fills the editor with the text part and
 * hides delete when there is no note. Save requires non-blank text and delete removes the note.
 * Each runs one short database session through withDatabase and then restarts the opening activity
 * with a "From" code.
 */
package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.BibleDatabase;

/**
 * Writes, saves or deletes the note of one verse, then returns to the screen that opened it with
 * "From" = 1 (saved) or 2 (deleted); that screen's onNewIntent shows the message and reloads.
 */
public class NoteDialog extends SingleDialog {

    public static final NoteDialog INSTANCE = new NoteDialog();

    private static final String CALLER = "NoteDialog";

    private NoteDialog() {
    }

    /**
     * @param origin the screen kind that opens it (0 reader, 2 notes list); the way back is the
     *               opening screen itself, so it is not needed here.
     */
    public void show(final Context c, final int verseId, int origin) {
        // The note is read before create, so the database is opened and closed even when create
        // returns null for a finishing activity.
        String stored = withDatabase(c, db -> db.getNoteById(verseId));

        final Dialog d = create(c, R.layout.dialog_note);
        if (d == null) {
            return;
        }

        final EditText noteEdit = d.findViewById(R.id.dialog_note_text);
        Button saveButton = d.findViewById(R.id.dialog_note_save);
        Button deleteButton = d.findViewById(R.id.dialog_note_delete);
        Button cancelButton = d.findViewById(R.id.dialog_note_cancel);

        if (stored != null) {
            // A stored note reads "text|date"; only the text is edited.
            String text = stored.split("\\|")[0];
            // With no '|' in stored, split returns the whole string, so the full value becomes the
            // text.
            noteEdit.setText(text);
            noteEdit.setSelection(noteEdit.getText().length());
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before the empty check, so a note of only spaces is refused
                // with an error on the field and the dialog stays open.
                String text = noteEdit.getText().toString().trim();
                if (text.isEmpty()) {
                    noteEdit.setError(c.getString(R.string.dlg_note_empty));
                    return;
                }
                withDatabase(c, db -> {
                    db.saveNote(verseId, text);
                    return null;
                });
                // The dialog is dismissed first, so none is left on the window when the activity
                // is brought back.
                d.dismiss();
                returnToCaller(c, 1);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withDatabase(c, db -> {
                    db.deleteNote(verseId);
                    return null;
                });
                d.dismiss();
                returnToCaller(c, 2);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        showNow(d);
    }

    /** One use of the database, between an open and its close. */
    private interface DatabaseWork {
        String run(BibleDatabase db);
    }

    /** Opens the database, runs work and closes it again; returns what work returns. */
    private static String withDatabase(Context c, DatabaseWork work) {
        // The instance comes from getInstance and is closed with this class's name as caller after
        // every use, even when work throws.
        BibleDatabase db = BibleDatabase.getInstance(c);
        db.open();
        try {
            return work.run(db);
        } finally {
            db.close(CALLER);
        }
    }

    /** Brings the opening screen back to the top; its onNewIntent reads "From". */
    private void returnToCaller(Context c, int from) {
        if (!(c instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) c;
        // The intent targets the same class as c, so it reaches the opening screen itself; with a
        // non-activity context nothing happens.
        Intent back = new Intent(c, c.getClass());
        // Keep the screen's own extras (book, chapter...), so its intent stays complete.
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            back.putExtras(activity.getIntent().getExtras());
        }
        back.putExtra("From", from);
        // CLEAR_TOP removes the screens above an existing instance, and SINGLE_TOP hands the
        // intent to that instance through onNewIntent instead of creating a new one.
        back.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        c.startActivity(back);
    }
}
