package vn.ixlavel.myassistant.data.local

import vn.ixlavel.myassistant.AddressInfo
import vn.ixlavel.myassistant.data.local.entity.AddressEntity

/**
 * Chuyển đổi giữa AddressInfo và AddressEntity. nameNormalized được tính sẵn
 * khi tạo entity để lưu vào Room.
 */

fun List<AddressInfo>.toEntities(): List<AddressEntity> =
    map { it.toEntity() }

/**
 * nameNormalized is dropped here, and id comes back unchanged.
 */
fun List<AddressEntity>.toAddressInfos(): List<AddressInfo> =
    map { AddressInfo(it.id, it.name, it.address, it.coordinates) }

/**
 * nameNormalized is recomputed from name on every conversion, so each entity built here matches
 * its name.
 */
fun AddressInfo.toEntity(): AddressEntity =
    AddressEntity(id, name, address, coordinates, TextNormalizer.normalizeForSearch(name))
