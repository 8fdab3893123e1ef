/*
 * Dagger assisted factory through which Hilt builds UILApplication's CloseCloudLinkWorker.
 */
package com.zendavel.qnapauthenticator;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface UILApplication_CloseCloudLinkWorker_AssistedFactory extends WorkerAssistedFactory<UILApplication.CloseCloudLinkWorker> {
}
