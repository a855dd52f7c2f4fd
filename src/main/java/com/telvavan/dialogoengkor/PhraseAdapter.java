/*
 * Feeds a RecyclerView with phrase cards built from parallel arrays, and each card flips between a
 * native-language side and a translation side when tapped. onCreateViewHolder inflates the card
 * layout, onBindViewHolder fills the texts and resets the card to its native side, and the click
 * listener toggles the sides and plays the phrase's audio when the translation is revealed. One
 * MediaPlayer field is shared by every card, so starting a phrase releases whatever the adapter
 * was playing before. Whether the transcript line appears depends on the static
 * SpeakitDialogs.currentDialogId.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import t8.d_2;
import t8.i_2;
import t8.j_2;

public class PhraseAdapter extends RecyclerView.Adapter<PhraseAdapter.PhraseViewHolder> {

    public static TextToSpeech textToSpeech;
    /**
     * These arrays are indexed by adapter position alongside audioResIds, but getItemCount uses
     * only nativePhrases.length, so the other arrays must be at least that long or binding or
     * tapping a card indexes past their end.
     */
    String[] nativePhrases, translations, transcripts;
    Context context;
    /**
     * Shared by all cards; playAudio replaces it and releasePlayer nulls it, so it is null between
     * a release and the next create.
     */
    MediaPlayer player = new MediaPlayer();
    int[] audioResIds;
    int currentAudioId;
    boolean isBound;

    /**
     * Releases the previous player first so two phrases from this adapter do not overlap, then
     * builds a fresh player for currentAudioId, which the click handler sets just before calling
     * this.
     */
    private void playAudio() {
        releasePlayer();

        player = MediaPlayer.create(context, currentAudioId);
        player.start();
    }

    private void releasePlayer() {
        if (player != null) {
            // If media player is not null then it may be currently playing a sound.
            player.reset();
            player.release();
            player = null;
        }
    }

    public PhraseAdapter(Context context, String[] nativePhrases, String[] translations, String[] transcripts, int[] audioResIds){
        this.context = context;
        this.nativePhrases = nativePhrases;
        this.translations = translations;
        this.transcripts = transcripts;
        this.audioResIds = audioResIds;
    }

    @Override
    public PhraseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.last_stage_adapter, parent, false);
        return new PhraseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PhraseViewHolder holder, final int position) {
        // A recycled holder may arrive still showing its translation side, so binding restores the
        // native side and the colorWhite background; because nativeText is made visible here, the
        // check below takes its first branch and hides translation and transcript.
        holder.nativeText.setVisibility(View.VISIBLE);
        holder.cardView.setCardBackgroundColor(y.a_2.d(context, R.color.colorWhite));

        // get the current item according to position
        holder.nativeText.setText(nativePhrases[position]);
        holder.translationText.setText(translations[position]);
        holder.transcriptText.setText(transcripts[position]);

        if (holder.nativeText.getVisibility() == View.VISIBLE) {
            holder.translationText.setVisibility(View.GONE);
            holder.transcriptText.setVisibility(View.GONE);
        } else {
            holder.translationText.setVisibility(View.VISIBLE);
            if (SpeakitDialogs.currentDialogId == 20 || SpeakitDialogs.currentDialogId == 21 || SpeakitDialogs.currentDialogId == 22 || SpeakitDialogs.currentDialogId == 23) {
                holder.transcriptText.setVisibility(View.VISIBLE);
            }
        }

        // Each tap flips the card: going from native to translation it also sets the background
        // from R.color.stage1 and plays audioResIds[position] (tapping the third card plays
        // audioResIds[2]); going back to native it restores colorWhite and plays nothing.
        holder.cardLayout.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    j_2 set = new j_2()
                            .a0(new u8.a_2(0.95f))
                            .a0(new d_2().V(new q0.b_2()));

                    i_2.d(holder.cardLayout, set);
                if (holder.nativeText.getVisibility() == View.VISIBLE) {
                    holder.nativeText.setVisibility(View.GONE);
                    holder.translationText.setVisibility(View.VISIBLE);
                    // The transcript is revealed only when the current dialog id is 20, 21, 22 or
                    // 23; for any other id it stays hidden.
                    if (SpeakitDialogs.currentDialogId == 20 || SpeakitDialogs.currentDialogId == 21 || SpeakitDialogs.currentDialogId == 22 || SpeakitDialogs.currentDialogId == 23) {
                        holder.transcriptText.setVisibility(View.VISIBLE);
                    }

                    holder.cardView.setCardBackgroundColor(y.a_2.d(context, R.color.stage1));
                    currentAudioId = audioResIds[position];
                    playAudio();
                } else {
                    holder.nativeText.setVisibility(View.VISIBLE);
                    holder.translationText.setVisibility(View.GONE);
                    holder.transcriptText.setVisibility(View.GONE);
                    holder.cardView.setCardBackgroundColor(y.a_2.d(context, R.color.colorWhite));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The card count comes from nativePhrases alone; an empty array gives an empty list.
        return nativePhrases.length;
    }

    public class PhraseViewHolder extends RecyclerView.ViewHolder{
        TextView nativeText;
        TextView translationText;
        TextView transcriptText;
        ConstraintLayout cardLayout;
        CardView cardView;

        public PhraseViewHolder(View view){
            super(view);
            nativeText = (TextView)view.findViewById(R.id.phraseNat);
            translationText = (TextView)view.findViewById(R.id.phraseTrans);
            transcriptText = (TextView)view.findViewById(R.id.phraseTranscript);
            cardLayout = (ConstraintLayout) view.findViewById(R.id.cardLayout);
            cardView = (CardView) view.findViewById(R.id.cardView1);
            isBound = false;
        }
    }
}
