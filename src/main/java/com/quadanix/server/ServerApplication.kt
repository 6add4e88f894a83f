package com.quadanix.server

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.quadanix.server.remote.RegistrationViewModel

class ServerApplication : Application(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    /**
     * Lazy so the provider is built after the Application exists; models live in viewModelStore,
     * so each getter returns one shared instance.
     */
    private val models by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(this))
    }
    val lab: LabViewModel get() = models[LabViewModel::class.java]
    val registration: RegistrationViewModel
        get() = models[RegistrationViewModel::class.java]

    override fun onTerminate() {
        // Clears stored models so their onCleared runs before termination.
        viewModelStore.clear()
        super.onTerminate()
    }
}
