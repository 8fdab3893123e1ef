/*
 * Adds the CloseCloudLinkWorker factory to the app-wide singleton component's map of worker
 * factories. Hilt's worker factory looks up that map by the worker's class name.
 */
package com.zendavel.qnapauthenticator;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@Module
@InstallIn({SingletonComponent.class})
public interface UILApplication_CloseCloudLinkWorker_HiltModule {
  // The key uses "$" because it must equal the nested class's binary name.
  @Binds
  @IntoMap
  @StringKey("com.zendavel.qnapauthenticator.UILApplication$CloseCloudLinkWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      UILApplication_CloseCloudLinkWorker_AssistedFactory factory);
}
