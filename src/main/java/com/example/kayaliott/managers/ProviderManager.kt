package com.example.kayaliott.managers

import android.content.Context
import com.example.kayaliott.api.ApiService
import com.example.kayaliott.models.GeoEpisodesResponse
import com.example.kayaliott.models.GeoSeriesListResponse
import com.example.kayaliott.models.SeriesCategory
import com.example.kayaliott.models.SeriesProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * ProviderManager - Multi-provider data orchestration layer
 * 
 * - Fetches active providers from the registry
 * - Aggregates categories from all providers that return categories
 * - Delegates series/episode loading to the matching provider
 * 
 * Usage:
 * ```
 * val manager = ProviderManager.getInstance(context)
 * manager.initialize()
 * 
 * // Get aggregated data
 * val categories = manager.providerData.value.allCategories
 * 
 * // Load series
 * val series = manager.getSeriesForCategory(providerCode, categoryId, page = 1)
 * 
 * // Load episodes
 * val episodes = manager.getEpisodesForSeries(providerCode, seriesId = 12345)
 * ```
 */
class ProviderManager private constructor(
    private val context: Context
) {
    private val apiService = ApiService(context)
    private val cacheManager = SeriesCacheManager.getInstance(context)
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // State management
    private val _loadingState = MutableStateFlow(LoadingState())
    val loadingState: StateFlow<LoadingState> = _loadingState.asStateFlow()
    
    private val _providerData = MutableStateFlow<ProviderData>(ProviderData())
    val providerData: StateFlow<ProviderData> = _providerData.asStateFlow()
    
    // Providers currently known to the manager
    private var cachedProviders: List<SeriesProvider> = emptyList()
    
    // Initialization flag
    var isInitialized = false
        private set
    
    /**
     * Initialize ProviderManager
     * 
     * Steps:
     * 1. Try the disk cache first
     * 2. If the cache is complete, use it
     * 3. Otherwise fetch providers and categories from the API
     * 4. Cache fresh data to disk
     * 
     * Results stored in StateFlow for reactive UI updates
     */
    suspend fun initialize() {
        if (isInitialized) {
            println("ProviderManager: Already initialized, skipping")
            return
        }
        
        println("ProviderManager: Starting initialization...")
        // The loading state is published before the cache read, so observers see isLoading = true
        // even on a cache hit.
        _loadingState.value = LoadingState(isLoading = true)
        
        // Step 1: Try loading from disk cache first
        val cachedData = loadFromCache()
        if (cachedData != null) {
            println("ProviderManager: Loaded from disk cache (4-day TTL)")
            cachedProviders = cachedData.providers
            _providerData.value = cachedData
            _loadingState.value = LoadingState(isLoading = false)
            isInitialized = true
            return
        }
        
        // Step 2: Cache miss or expired - fetch from API
        println("ProviderManager: Cache miss or expired, fetching from API...")
        
        val providers = fetchProviders()
        
        // This is set before the empty check, so with no providers every series or episode lookup
        // fails with "Provider not found" until refresh().
        cachedProviders = providers
        
        // An empty list is not written to disk and isInitialized is still set, so the registry is
        // not asked again until refresh().
        if (providers.isEmpty()) {
            println("ProviderManager: No providers available")
            _loadingState.value = LoadingState(isLoading = false)
            _providerData.value = ProviderData()
            isInitialized = true
            return
        }
        
        // Step 3: Cache providers list to disk
        cacheManager.cacheProviders(providers)
        
        println("ProviderManager: Found ${providers.size} providers: ${providers.map { it.name }}")
        
        // Step 4: Load categories from each provider in turn
        _loadingState.value = LoadingState(
            isLoading = true,
            totalProviders = providers.size
        )
        
        val categoriesByProvider = mutableMapOf<String, List<SeriesCategory>>()
        var successfulProviders = 0
        
        // Providers load one at a time. loadedProviders counts the ones already finished, so with
        // 3 providers the second one shows loadedProviders = 1, totalProviders = 3.
        providers.forEachIndexed { index, provider ->
            println("ProviderManager: Loading provider ${index + 1}/${providers.size}: ${provider.name}")
            
            _loadingState.value = LoadingState(
                isLoading = true,
                currentProvider = provider.name,
                loadedProviders = index,
                totalProviders = providers.size
            )
            
            val categories = loadProviderCategories(provider)
            
            // An empty list is treated the same as a failed fetch. That provider gets no map entry
            // and no categories cache file, so the next loadFromCache() finds the cache incomplete
            // and initialize() goes back to the API.
            if (categories.isNotEmpty()) {
                categoriesByProvider[provider.code] = categories
                successfulProviders++
                // Cache categories to disk
                cacheManager.cacheCategories(provider.code, categories)
                println("ProviderManager: ${provider.name} loaded successfully (${categories.size} categories)")
            } else {
                println("ProviderManager: ${provider.name} failed or has no categories (skipping)")
            }
            
            // Short pause between providers
            delay(100)
        }
        
        // Step 5: Aggregate all categories
        val allCategories = categoriesByProvider.values.flatten()
        
        // Step 6: Update state
        _providerData.value = ProviderData(
            providers = providers,
            categoriesByProvider = categoriesByProvider,
            allCategories = allCategories,
            healthyProvidersCount = successfulProviders
        )
        
        // loadedProviders reports every provider as processed, including failed ones. The success
        // count is in healthyProvidersCount.
        _loadingState.value = LoadingState(
            isLoading = false,
            loadedProviders = providers.size,
            totalProviders = providers.size
        )
        isInitialized = true
        
        println("ProviderManager: Initialization complete. $successfulProviders/${providers.size} providers loaded, ${allCategories.size} total categories (cached to disk)")
    }
    
    /**
     * Load providers and categories from disk cache
     * Returns ProviderData if every provider's categories are cached, null otherwise
     */
    private fun loadFromCache(): ProviderData? {
        // Any exception while reading the cache counts as a miss, and initialize() then fetches
        // from the API.
        try {
            // Try loading providers list from cache
            val providers = cacheManager.getCachedProviders() ?: return null
            
            // Try loading categories for each provider from cache
            val categoriesByProvider = mutableMapOf<String, List<SeriesCategory>>()
            var allCacheValid = true
            
            for (provider in providers) {
                val categories = cacheManager.getCachedCategories(provider.code)
                if (categories != null) {
                    categoriesByProvider[provider.code] = categories
                } else {
                    // Category cache miss - incomplete cache
                    allCacheValid = false
                    // The first missing categories entry is enough to reject the whole cache, so
                    // the remaining providers are not read.
                    break
                }
            }
            
            if (!allCacheValid) {
                println("ProviderManager: Partial cache, will refresh from API")
                return null
            }
            
            // Aggregate all categories
            val allCategories = categoriesByProvider.values.flatten()
            
            // healthyProvidersCount equals providers.size here because reaching this point means
            // every provider had cached categories.
            return ProviderData(
                providers = providers,
                categoriesByProvider = categoriesByProvider,
                allCategories = allCategories,
                healthyProvidersCount = providers.size
            )
            
        } catch (e: Exception) {
            println("ProviderManager: Error loading from cache: ${e.message}")
            return null
        }
    }
    
    /**
     * Fetch active providers from registry
     */
    private suspend fun fetchProviders(): List<SeriesProvider> = withContext(Dispatchers.IO) {
        try {
            val result = apiService.fetchSeriesProvidersSync()
            
            if (result.isSuccess) {
                val response = result.getOrNull()
                // Only providers whose status is exactly "active" are kept. A successful Result
                // with a null body gives an empty list.
                return@withContext response?.providers?.filter { it.status == "active" } ?: emptyList()
            } else {
                println("ProviderManager: Registry fetch failed: ${result.exceptionOrNull()?.message}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            println("ProviderManager: Exception fetching providers: ${e.message}")
            return@withContext emptyList()
        }
    }
    
    /**
     * Load categories from a specific provider
     */
    private suspend fun loadProviderCategories(provider: SeriesProvider): List<SeriesCategory> = withContext(Dispatchers.IO) {
        try {
            val result = apiService.getSeriesCategoriesSync(provider)
            
            if (result.isSuccess) {
                val response = result.getOrNull()
                // A null response or a null categories field gives an empty list, which the caller
                // treats as a failed provider.
                return@withContext response?.categories ?: emptyList()
            } else {
                println("ProviderManager: Categories fetch failed for ${provider.name}: ${result.exceptionOrNull()?.message}")
                return@withContext emptyList()
            }
        } catch (e: Exception) {
            println("ProviderManager: Exception loading categories for ${provider.name}: ${e.message}")
            return@withContext emptyList()
        }
    }
    
    /**
     * Get series for a specific category
     * Checks cache first, then fetches from API if needed
     */
    suspend fun getSeriesForCategory(providerCode: String, categoryId: String, page: Int = 1, limit: Int = 50): Result<GeoSeriesListResponse> = withContext(Dispatchers.IO) {
        try {
            // Check cache first
            val cachedResponse = cacheManager.getCachedSeries(providerCode, categoryId, page)
            if (cachedResponse != null) {
                println("ProviderManager: Series loaded from cache ($providerCode/$categoryId page $page)")
                return@withContext Result.success(cachedResponse)
            }
            
            // Cache miss - fetch from API
            val provider = cachedProviders.find { it.code == providerCode }
            
            if (provider == null) {
                println("ProviderManager: Provider $providerCode not found")
                return@withContext Result.failure(Exception("Provider not found"))
            }
            
            val result = apiService.getSeriesSync(
                provider = provider,
                categoryId = categoryId,
                page = page,
                limit = limit
            )
            
            // Only successful, non-null responses are cached. A failed Result is passed back to
            // the caller unchanged.
            if (result.isSuccess && result.getOrNull() != null) {
                val response = result.getOrNull()!!
                // Cache the fetched series
                cacheManager.cacheSeries(providerCode, categoryId, page, response)
                println("ProviderManager: Series cached to disk ($providerCode/$categoryId page $page)")
            }
            
            return@withContext result
        } catch (e: Exception) {
            println("ProviderManager: Exception getting series: ${e.message}")
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * Get episodes for a specific series from the provider with the given code
     */
    suspend fun getEpisodesForSeries(providerCode: String, seriesId: Int): Result<GeoEpisodesResponse> = withContext(Dispatchers.IO) {
        try {
            // cachedProviders is empty until initialize() has run or after refresh() has cleared
            // it, so lookups made then fail.
            val provider = cachedProviders.find { it.code == providerCode }
            
            if (provider == null) {
                println("ProviderManager: Provider $providerCode not found")
                return@withContext Result.failure(Exception("Provider not found"))
            }
            
            // Episodes are not cached. Every call goes to the provider.
            return@withContext apiService.getSeriesEpisodesSync(
                provider = provider,
                seriesId = seriesId
            )
        } catch (e: Exception) {
            println("ProviderManager: Exception getting episodes: ${e.message}")
            return@withContext Result.failure(e)
        }
    }
    
    /**
     * Refresh all provider data (re-fetch from API)
     */
    suspend fun refresh() {
        // Both resets must come before initialize(), which otherwise returns early on the flag,
        // and clearCache() must too, or loadFromCache() would hand back the old data.
        isInitialized = false
        cachedProviders = emptyList()
        _providerData.value = ProviderData()
        cacheManager.clearCache()  // Clear disk cache
        initialize()
    }
    
    /**
     * Get cache statistics
     */
    fun getCacheStats(): SeriesCacheManager.CacheStats {
        return cacheManager.getCacheStats()
    }
    
    /**
     * Get provider by code
     */
    fun getProviderByCode(providerCode: String): SeriesProvider? {
        return cachedProviders.find { it.code == providerCode }
    }
    
    /**
     * Get all providers
     */
    fun getAllProviders(): List<SeriesProvider> {
        return cachedProviders
    }
    
    /**
     * The application context this manager was created with
     */
    fun getContext(): Context = context

    /**
     * A provider's category with its first page of series, or null when the category is unknown
     * or its series could not be loaded
     */
    suspend fun getCategoryWithSeries(providerCode: String, categoryId: String): SeriesCategory? {
        val category = getCategoriesForProvider(providerCode).find { it.category_id == categoryId } ?: return null
        val series = getSeriesForCategory(providerCode, categoryId, 1, 50).getOrNull()?.series ?: return null
        return category.copy(series = series)
    }

    /**
     * Get categories for a specific provider
     */
    fun getCategoriesForProvider(providerCode: String): List<SeriesCategory> {
        // An unknown provider, and a provider whose categories came back empty, both give an empty
        // list.
        return _providerData.value.categoriesByProvider[providerCode] ?: emptyList()
    }
    
    // Data classes
    
    data class ProviderData(
        val providers: List<SeriesProvider> = emptyList(),
        val categoriesByProvider: Map<String, List<SeriesCategory>> = emptyMap(),
        val allCategories: List<SeriesCategory> = emptyList(),
        val healthyProvidersCount: Int = 0
    )
    
    data class LoadingState(
        val isLoading: Boolean = false,
        val currentProvider: String? = null,
        val loadedProviders: Int = 0,
        val totalProviders: Int = 0
    )
    
    companion object {
        @Volatile
        private var instance: ProviderManager? = null
        
        fun getInstance(context: Context): ProviderManager {
            return instance ?: synchronized(this) {
                // The application context is stored, so the singleton does not keep an Activity
                // alive. The second null check inside synchronized stops two threads from each
                // creating an instance.
                instance ?: ProviderManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
