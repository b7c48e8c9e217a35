/*
 * Spring user service that registers users, looks them up by email, mobile or uid, checks logins
 * against an MD5 challenge and records each successful login. toDto always blanks the password,
 * and only the name-based select copies it back. Login therefore needs a DTO from that select,
 * since it hashes the stored password with the check code. Other methods list user emails and set
 * the deletion flag.
 */
package com.mj.dsl.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.mj.dsl.dto.UserDto;
import com.mj.dsl.jpa.dao.RecordLoginDAO;
import com.mj.dsl.jpa.dao.UserDAO;
import com.mj.dsl.jpa.domain.RecordLoginDO;
import com.mj.dsl.jpa.domain.UserDO;
import com.mj.dsl.service.UserService;
import com.mj.dsl.util.ArrayListUtil;
import com.mj.dsl.util.Constants;
import com.mj.dsl.util.StringUtil;
import com.mj.dsl.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("userService")
public class UserServiceImpl implements UserService {

	@Autowired
	private UserDAO userDAO;

	@Autowired
	private RecordLoginDAO recordLoginDAO;

	/**
	 * A new registration gets fromType 0, isDel 0, the active status and an expiry three years
	 * ahead; the uid comes from the entity the DAO returns.
	 */
	@Override
	public int save(String email, String password, String mobile, Integer uType, String company, String industry,
			String ipAddr, String uname, String area, String provider, String role) {
		UserDO user = new UserDO();
		user.setFromType(0);
		user.setEmail(email);
		user.setUname(uname);
		user.setPassword(password);
		user.setCell(mobile);
		user.setuType(uType);
		user.setCompany(company);
		user.setCtime(TimeUtil.getTimeStamp());
		user.setRegistTime(new Date());
		user.setExpireTime(TimeUtil.afterYears(3));
		user.setIndustry(industry);
		user.setIsDel(0);
		user.setPrivateCode(null);
		user.setArea(area);
		user.setProvider(provider);
		user.setIpAddr(ipAddr);
		user.setRole(role);
		user.setIsActive(Constants.USER_STATUS_ACTIVE);

		UserDO userDO = this.userDAO.save(user);
		return userDO.getUid();
	}

	@Override
	public int save(UserDto user) {
		UserDO userDO = toDO(user);
		return this.userDAO.save(userDO).getUid();
	}

	@Override
	public boolean changePassword(Integer id, String oldPassword, String newPassword) {
		return false;
	}

	@Override
	public UserDto select(String userName, int userType) {
		List<UserDO> users = new ArrayList<UserDO>();
		// Only the email and mobile name types run a query; any other userType leaves the list
		// empty, so the method returns null.
		switch (userType) {
		case Constants.USER_NAME_TYPE_EMAIL:
			users = this.userDAO.findByEmail(userName);
			break;
		case Constants.USER_NAME_TYPE_MOBILE:
			users = this.userDAO.findByCell(userName);
			break;
		default:
			break;
		}
		if (ArrayListUtil.isBlank(users)) {
			return null;
		}
		// When several rows share the name, the last element of the DAO's list is used.
		UserDO recentUserDO = users.get(users.size() - 1);
		UserDto userDto = toDto(recentUserDO);
		// toDto sets the password to "", so it is copied back here for login to hash.
		userDto.setPassword(recentUserDO.getPassword());
		return userDto;
	}

	@Override
	public boolean exists(String name, int userType) {
		UserDto user = select(name, userType);
		return (user != null);
	}

	@Override
	public boolean login(UserDto user, String password, String checkCode, String ip, HttpServletRequest request) {
		String pw = user.getPassword();
		// The client must send md5(storedPassword + checkCode). For stored "abc" and check code
		// "1234", the value compared is md5("abc1234").
		String tpw = StringUtil.md5(pw + checkCode);
		if (!tpw.equals(password)) {
			return false;
		}
		List<RecordLoginDO> records = this.recordLoginDAO.findByUid(user.getUid());
		RecordLoginDO record = null;
		// On a first login a new record is built with timeGap "0".
		if (ArrayListUtil.isBlank(records)) {
			record = new RecordLoginDO();
			record.setEmail(user.getEmail());
			record.setUname(user.getUname());
			record.setUid(user.getUid());
			record.setTimeGap(String.valueOf(0));
		} else {
			record = records.get(records.size() - 1);
			// The last record's ltime goes from milliseconds to seconds before it is subtracted
			// from TimeUtil.getTimeStamp(). With ltime 1,000,000 ms (1000 s) and a timestamp of
			// 1600, timeGap is "600".
			String timeGap = String.valueOf(TimeUtil.getTimeStamp() - (record.getLtime().getTime() / 1000));
			record.setTimeGap(timeGap);
		}
		// The id is cleared before save, so this login is written as a new record rather than
		// under the loaded record's id.
		record.setId(null);
		record.setLtime(new Date());
		record.setIp(ip);
		RecordLoginDO rl = this.recordLoginDAO.save(record);
		// store the login record id into session
		HttpSession session = request.getSession(true);
		// getSession(true) creates a session if the request has none, so the attribute is always
		// set.
		session.setAttribute("login_id", rl.getId());
		return true;
	}

	@Override
	public UserDto select(int id) {
		// The DTO comes back with an empty password; use the name-based select when the password
		// is needed.
		UserDO userDO = this.userDAO.findOne(id);
		if (userDO == null) {
			return null;
		}
		return toDto(userDO);
	}

	@Override
	public List<JSONObject> selectAll() {
		List<JSONObject> userObjs = new ArrayList<JSONObject>();
		Iterable<UserDO> users = this.userDAO.findAll();
		// Returns null only when there are no users at all; if the only user has uid 1, the result
		// is an empty list.
		if (users.iterator().hasNext()) {
			int i = 0;
			for (UserDO user : users) {
				if (user.getUid() == 1) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("email", user.getEmail());
				userObjs.add(json);
				// i counts added emails and is checked before it is incremented. At the k-th email
				// the test is k-1 > 1000, so the loop stops after 1002 entries.
				if (i++ > 1000) {
					break;
				}
			}
			return userObjs;
		} else {
			return null;
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public int updateIsDel(int id, int isDel) {
		// The DAO takes isDel first and id second, the reverse of this method's parameters.
		return this.userDAO.updateIsDel(isDel, id);
	}

	private UserDto toDto(UserDO userDO) {
		UserDto user = new UserDto();
		user.setEmail(userDO.getEmail());
		user.setUname(userDO.getUname());
		user.setUid(userDO.getUid());
		// Blanked so DTOs do not carry the password unless a caller copies it in.
		user.setPassword("");
		user.setCell(userDO.getCell());
		user.setIpAddr(userDO.getIpAddr());
		user.setRegistTime(userDO.getRegistTime());
		user.setExpireTime(userDO.getExpireTime());
		user.setuType(userDO.getuType());
		user.setIsDel(userDO.getIsDel());
		user.setIsActive(userDO.getIsActive());
		return user;
	}

	/**
	 * Returns null for null input; for any other input the mapped entity is also passed to
	 * userDAO.save.
	 */
	private UserDO toDO(UserDto user) {
		if (user == null) {
			return null;
		}
		UserDO userDO = new UserDO();
		userDO.setArea(user.getArea());
		userDO.setCell(user.getCell());
		userDO.setCompany(user.getCompany());
		userDO.setCtime(user.getCtime());
		userDO.setEmail(user.getEmail());
		userDO.setExpireTime(user.getExpireTime());
		userDO.setIndustry(user.getIndustry());
		userDO.setIpAddr(user.getIpAddr());
		userDO.setIsDel(user.getIsDel());
		userDO.setPassword(user.getPassword());
		userDO.setPrivateCode(user.getPrivateCode());
		userDO.setProvider(user.getProvider());
		userDO.setRegistTime(user.getRegistTime());
		userDO.setUid(user.getUid());
		userDO.setUname(user.getUname());
		userDO.setuType(user.getuType());
		userDO.setRole(user.getRole());
		userDO.setIsActive(user.getIsActive());
		this.userDAO.save(userDO);
		return userDO;
	}

}
