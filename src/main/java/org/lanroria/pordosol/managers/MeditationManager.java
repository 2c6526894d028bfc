/*
 * Loads a language-specific meditation index from a raw resource when the manager is built, and
 * later fills single meditations on demand. The constructor reads the stored "language" preference
 * and picks one of two raw files. It checks a three-byte header, then parses a count followed by
 * title, author and relative content offset for each entry into models that point back to this
 * manager. The reader and the position where content begins stay in fields, so FillMeditation can
 * seek into the same buffer later.
 */
package org.lanroria.pordosol.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.lanroria.pordosol.R;
import org.lanroria.pordosol.model.MeditationModel;
import org.lanroria.pordosol.tools.BinaryReader;

public class MeditationManager {
    Context _context;
    ArrayList<MeditationModel> _meditations;
    BinaryReader br;
    /**
     * Absolute buffer position just past the index; each model's own content offset is relative to
     * it.
     */
    int contentoffset;
    public ArrayList<MeditationModel> getMeditations() {
        return _meditations;
    }

    public void setMeditations(ArrayList<MeditationModel> meditations) {
        this._meditations = meditations;
    }

    public MeditationManager(Context context)
    {
        this._context = context;
        ReadMeditations();
    }

    private void ReadMeditations()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(_context);
        int language = sharedPref.getInt("language", 0);
        // Only values 0 and 1 are handled; any larger stored value is reset to 0 and written back,
        // so later reads agree.
        if(language > 1)
        {
            language = 0;
            sharedPref.edit().putInt("language", language).apply();
        }
        int resource = language == 0 ? R.raw.pt : R.raw.es;

        Resources resources =  _context.getResources();
        InputStream inputStream = resources.openRawResource(resource);
        byte[] buffer = null;
        int length = -1;

        try
        {
            length = inputStream.available();
            buffer = new byte[length];
            inputStream.read(buffer);

            br = new BinaryReader(buffer);

            //MB header
            if(br.ReadByte() == 0x4D && br.ReadByte() == 0x42 && br.ReadByte() == 0x01)
            {
                ArrayList<MeditationModel> meditations = new ArrayList<>();
                // The entry count is a single byte read right after the header.
                byte count = br.ReadByte();
                for(byte i = 0; i < count; i++)
                {
                    MeditationModel meditation = new MeditationModel();
                    meditation.setTitle(br.ReadString());
                    meditation.setAuthor(br.ReadString());
                    meditation.setContentOffset(br.ReadInt());
                    meditation.setManager(this);
                    meditations.add(meditation);
                }

                //content offset is all bytes read up to now
                contentoffset = br.GetPosition();

                setMeditations(meditations);
            }


        }
        catch(IOException iox)
        {

        }
        finally
        {
            try
            {
                inputStream.close();
            }
            catch(IOException iox)
            {

            }
        }
    }
    public void FillMeditation(MeditationModel meditation)
    {
        // Seeks to the index end plus the entry's relative offset, e.g. an index ending at 120
        // with an entry offset of 40 reads from 160. The quote has a two-byte length prefix and
        // the content a four-byte one, so this works only if the header parsed and the reader
        // exists.
        br.SetPosition(contentoffset + meditation.getContentOffset());
        meditation.setQuote(br.ReadMediumString());
        meditation.setContent(br.ReadLongString());
    }
}
