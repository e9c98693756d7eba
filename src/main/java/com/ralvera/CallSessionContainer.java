/*
 * Holds a call session that may not exist yet. Until creation finishes, sessionHolder carries a
 * CallSessionParams on its right side, and callers write the state they want into it: remote
 * messages, renderers, audio and video flags, and acceptance. When the creation future succeeds,
 * sessionCreationCallback switches the holder to the session on the left and replays the buffered
 * params into it through applyParams. If creation fails, the failure is only logged and the holder
 * keeps the params, so getSession keeps returning null.
 */
package com.ralvera;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.base.Optional;
import com.ralvera.core.protocol.sapog.SignalingMessage;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.webrtc.VideoRenderer;

public class CallSessionContainer {

    final class SessionCreationCallback implements FutureCallback {

        @Override
        public final void onSuccess(@Nonnull Object result) {
            CallSession session = (CallSession) result;
            logger.info("session creation callback: new session created");
            Optional<CallSessionParams> params = sessionHolder.right;
            sessionHolder = Either.ofLeft(session);
            for (CallSessionParams param : params.asSet()) {
                session.applyParams(param);
            }
        }

        @Override
        public final void onFailure(Throwable exception) {
            logger.error("failed to create new call session {}", GeneralUtils.describeThrowable(exception));
        }
    }

    /**
     * Mutable buffer with one optional slot per kind of update. Assigning a slot again replaces
     * its earlier value, so only the latest value of each kind is replayed.
     */
    public static final class CallSessionParams {

        public boolean callAccepted;
        public Optional<SignalingMessage> remoteOffer;
        public Optional<SignalingMessage> remoteAnswer;
        public Optional<SignalingMessage> remoteContentModify;
        public Optional<SignalingMessage> remoteDrop;
        public Optional<CallStatus> localDropReason;
        public Optional<VideoRenderer> localVideoRenderer;
        public Optional<VideoRenderer> remoteVideoRenderer;
        public Optional<Boolean> voiceEnabledOption;
        public Optional<Boolean> videoEnabledOption;


        /**
         * Every slot starts absent and callAccepted starts false, so an untouched params object
         * replays nothing.
         */
        public CallSessionParams() {
            this.remoteOffer = Optional.absent();
            this.remoteAnswer = Optional.absent();
            this.remoteContentModify = Optional.absent();
            this.remoteDrop = Optional.absent();
            this.localDropReason = Optional.absent();
            this.localVideoRenderer = Optional.absent();
            this.remoteVideoRenderer = Optional.absent();
            this.voiceEnabledOption = Optional.absent();
            this.videoEnabledOption = Optional.absent();
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CallSessionParams)) return false;
            final CallSessionParams other = (CallSessionParams) o;
            if (!other.canEqual((Object) this)) return false;
            final Object this$remoteOffer = this.remoteOffer;
            final Object other$remoteOffer = other.remoteOffer;
            if (this$remoteOffer == null ? other$remoteOffer != null : !this$remoteOffer.equals(other$remoteOffer))
                return false;
            final Object this$remoteAnswer = this.remoteAnswer;
            final Object other$remoteAnswer = other.remoteAnswer;
            if (this$remoteAnswer == null ? other$remoteAnswer != null : !this$remoteAnswer.equals(
                    other$remoteAnswer)) return false;
            final Object this$remoteContentModify = this.remoteContentModify;
            final Object other$remoteContentModify = other.remoteContentModify;
            if (this$remoteContentModify == null ? other$remoteContentModify != null :
                    !this$remoteContentModify.equals(other$remoteContentModify)) return false;
            final Object this$remoteDrop = this.remoteDrop;
            final Object other$remoteDrop = other.remoteDrop;
            if (this$remoteDrop == null ? other$remoteDrop != null : !this$remoteDrop.equals(other$remoteDrop))
                return false;
            final Object this$localDropReason = this.localDropReason;
            final Object other$localDropReason = other.localDropReason;
            if (this$localDropReason == null ? other$localDropReason != null : !this$localDropReason.equals(
                    other$localDropReason)) return false;
            final Object this$localVideoRenderer = this.localVideoRenderer;
            final Object other$localVideoRenderer = other.localVideoRenderer;
            if (this$localVideoRenderer == null ? other$localVideoRenderer != null :
                    !this$localVideoRenderer.equals(other$localVideoRenderer)) return false;
            final Object this$remoteVideoRenderer = this.remoteVideoRenderer;
            final Object other$remoteVideoRenderer = other.remoteVideoRenderer;
            if (this$remoteVideoRenderer == null ? other$remoteVideoRenderer != null :
                    !this$remoteVideoRenderer.equals(other$remoteVideoRenderer)) return false;
            final Object this$voiceEnabledOption = this.voiceEnabledOption;
            final Object other$voiceEnabledOption = other.voiceEnabledOption;
            if (this$voiceEnabledOption == null ? other$voiceEnabledOption != null :
                    !this$voiceEnabledOption.equals(other$voiceEnabledOption)) return false;
            final Object this$videoEnabledOption = this.videoEnabledOption;
            final Object other$videoEnabledOption = other.videoEnabledOption;
            if (this$videoEnabledOption == null ? other$videoEnabledOption != null :
                    !this$videoEnabledOption.equals(other$videoEnabledOption)) return false;
            if (this.callAccepted != other.callAccepted) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $remoteOffer = this.remoteOffer;
            result = result * PRIME + ($remoteOffer == null ? 0 : $remoteOffer.hashCode());
            final Object $remoteAnswer = this.remoteAnswer;
            result = result * PRIME + ($remoteAnswer == null ? 0 : $remoteAnswer.hashCode());
            final Object $remoteContentModify = this.remoteContentModify;
            result = result * PRIME + ($remoteContentModify == null ? 0 : $remoteContentModify.hashCode());
            final Object $remoteDrop = this.remoteDrop;
            result = result * PRIME + ($remoteDrop == null ? 0 : $remoteDrop.hashCode());
            final Object $localDropReason = this.localDropReason;
            result = result * PRIME + ($localDropReason == null ? 0 : $localDropReason.hashCode());
            final Object $localVideoRenderer = this.localVideoRenderer;
            result = result * PRIME + ($localVideoRenderer == null ? 0 : $localVideoRenderer.hashCode());
            final Object $remoteVideoRenderer = this.remoteVideoRenderer;
            result = result * PRIME + ($remoteVideoRenderer == null ? 0 : $remoteVideoRenderer.hashCode());
            final Object $voiceEnabledOption = this.voiceEnabledOption;
            result = result * PRIME + ($voiceEnabledOption == null ? 0 : $voiceEnabledOption.hashCode());
            final Object $videoEnabledOption = this.videoEnabledOption;
            result = result * PRIME + ($videoEnabledOption == null ? 0 : $videoEnabledOption.hashCode());
            result = result * PRIME + (this.callAccepted ? 79 : 97);
            return result;
        }

        @SuppressWarnings("all")
        private boolean canEqual(Object other) {
            return other instanceof CallSessionParams;
        }

        @SuppressWarnings("all")
        @Override
        public String toString() {
            // The remoteContentModify slot is printed under the label lastRemoteContentModify, and
            // the two option slots start with capitals, so log searches need these labels.
            return "CallSessionContainer.CallSessionParams(remoteOffer=" + this.remoteOffer + ", remoteAnswer=" + this.remoteAnswer + ", lastRemoteContentModify=" + this.remoteContentModify + ", remoteDrop=" + this.remoteDrop + ", localDropReason=" + this.localDropReason + ", localVideoRenderer=" + this.localVideoRenderer + ", remoteVideoRenderer=" + this.remoteVideoRenderer + ", VoiceEnabledOption=" + this.voiceEnabledOption + ", VideoEnabledOption=" + this.videoEnabledOption + ", callAccepted=" + this.callAccepted + ")";
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(CallSessionContainer.class);
    /**
     * Left holds the live session and right holds the pending params. The creation callback
     * switches it from right to left.
     */
    public Either<CallSession, CallSessionParams> sessionHolder;
    /**
     * The switch happens only when this callback receives the created CallSession as its result;
     * the cast in onSuccess fails for any other type.
     */
    public final FutureCallback<CallSession> sessionCreationCallback;

    public CallSessionContainer() {
        this.sessionHolder = Either.ofRight(new CallSessionParams());
        this.sessionCreationCallback = new SessionCreationCallback();
    }

    /**
     * While this returns null, updates have to go into sessionHolder.right to be applied later.
     */
    public final CallSession getSession() {
        return sessionHolder.left.orNull();
    }

}
